package cc.dornetix.user.dietz.tacco.entitylinking.prep

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CoMentions, QueryMention}

/**
 * The co-mentions of one document as the prep tools store them: the query mentions with their
 * candidates, their co-mention set, and the mention-to-entity and entity-to-entity features, keyed
 * by the data of the query mentions and of the candidates.
 */
class SerialCoMention[Q, E](val docId: String,
                            val source: String,
                            val queryMentions: Seq[QueryMention],
                            val comention: CoMentions,
                            val m2eFeatures: Seq[((Q, E), Map[String, Double])],
                            val e2eFeatures: Seq[((E, E), Map[String, Double])])
