package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.data.TacELQuery

/**
 * The hookup of the TAC pipelines, with their query type fixed.
 */
trait TacPipelineHookup extends BasicTacPipelineHookup {
  type RawQuery = TacELQuery
}
