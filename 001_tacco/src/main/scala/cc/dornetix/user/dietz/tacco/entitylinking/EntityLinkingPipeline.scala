/*
 * Defines the result types of an entity-linking run and the abstract train and predict entry
 * points that a concrete pipeline must supply. Each prediction pairs a query with an optional
 * entity, and its ranking comes from a stored scoring function.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

trait EntityLinkingPipeline extends EntityLinkingPipelineHookup {

  case class RankNilWithScore(entity: RawEntity, rankScore: Double, isNil: Boolean, nilScore: Double)

  case class FullScoredNilRanking(query: RawQuery, rankNil: Seq[RankNilWithScore])

  trait PredictEntryTrait extends Product2[RawQuery, Option[RawEntity]] {
    def getPair: (RawQuery, Option[RawEntity], Option[String])

    def ranking: Seq[RawEntity]

    def nilClusterId: Option[String]
  }

  case class PredictEntry(query: RawQuery,
                          entity: Option[RawEntity],
                          fullScore: () => FullScoredNilRanking,
                          nilClusterId: Option[String] = None)
    extends PredictEntryTrait {

    def _1 = query

    def _2 = entity

    /**
     * Calls fullScore on every access, so scoring reruns each time; entity order follows rankNil.
     */
    def ranking = fullScore().rankNil.map(_.entity)

    /**
     * Extends the Product2 pair with the nil cluster id, which defaults to None.
     */
    def getPair = (query, entity, nilClusterId)
  }

  /**
   * Concrete pipelines narrow these types, and both pipeline methods return the narrowed
   * collection.
   */
  type PredictionEntryType <: PredictEntryTrait
  type PredictionsType <: Seq[PredictionEntryType]

  def trainPipeline(): PredictionsType

  def predictPipeline(): PredictionsType

}
