// Stand-in for the 2012 factorie API (cc.factorie), written from this project's callers; see README.md.
package cc

package object factorie {
  /** The random source that variables and samplers draw from; seeded, so runs repeat. */
  val random = new scala.util.Random(0)
}
