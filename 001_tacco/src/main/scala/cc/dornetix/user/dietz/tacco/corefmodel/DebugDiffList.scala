/*
 * A DiffList whose scoreAndUndo prints the model score after its changes, undoes them, then prints
 * the score before and the difference.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

import cc.factorie._

// Debugging DiffList to make sure all factors are returning the correct values
class DebugDiffList extends DiffList {
  override def scoreAndUndo(model:Model): Double = {
    println("--v---------------------------------------v--")
    println("DEBUGDIFFLIST: " + length)
    // An empty list returns 0.0 without scoring or undoing.
    if (length == 0) return 0.0
    println("SCORING Y'")
    var s = model.score(this)
    println("    **Y' score: " + s)
    this.undo
    println("\nSCORING Y")
    val s2 = model.score(this)
    println("   **Y  score:" + s2)
    s -=  s2
    println(" ***diff score: " + s + "***")
    println("--^---------------------------------------^--")
    s
  }
}
