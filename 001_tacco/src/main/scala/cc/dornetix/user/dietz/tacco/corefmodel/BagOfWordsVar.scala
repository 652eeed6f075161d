/*
 * A variable holding a SparseBagOfWords value, iterable as (word, weight) pairs.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

import cc.factorie._
import scala.collection.Iterable

trait BagOfWordsVar extends Variable
  with VarAndValueGenericDomain[BagOfWordsVar,SparseBagOfWords]
  with Iterable[(String,Double)]
