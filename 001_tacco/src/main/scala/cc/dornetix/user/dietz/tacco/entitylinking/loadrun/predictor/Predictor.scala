/*
 * Models the output of an entity-linking predictor, whose abstract types let each implementation
 * narrow the query and entity classes. Each entry pairs a query with an optional chosen entity and
 * nil cluster id, and builds its candidate ranking on demand from a scoring function.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun.predictor

import cc.dornetix.user.dietz.tacco.data._

trait Predictor {
  type RawQuery <: TacELQuery
  type RawEntity <: WikipediaEntity

  type PredictionEntryType = PredictEntry

  case class PredictEntry(query: RawQuery,
                          entity: Option[RawEntity],
                          fullScore: () => FullScoredNilRanking,
                          nilClusterId: Option[String] = None
                         ) extends PredictEntryTrait {
    def _1 = query
    def _2 = entity
    /**
     * Calls fullScore again on every access, keeping the rankNil order but dropping the scores and
     * nil flags.
     */
    def ranking = fullScore().rankNil.map(_.entity)
    def getPair: (RawQuery, Option[RawEntity], Option[String]) = (query, entity, nilClusterId)
  }

  trait PredictEntryTrait extends Product2[RawQuery, Option[RawEntity]] {
    def getPair: (RawQuery, Option[RawEntity], Option[String])
    def ranking: Seq[RawEntity]
    def nilClusterId: Option[String]
  }

  case class FullScoredNilRanking(query: RawQuery, rankNil: Seq[RankNilWithScore])
  case class RankNilWithScore(entity: RawEntity, rankScore: Double, isNil: Boolean, nilScore: Double)

  type PredictionsType = Seq[PredictionEntryType]
}
