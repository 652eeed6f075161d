// Stand-in for the 2012 factorie API (cc.factorie.app.strings), written from this project's callers; see README.md.
package cc.factorie.app

package object strings {
  /** Levenshtein distance: the fewest insertions, deletions and substitutions that turn s into t. */
  def editDistance(s: String, t: String): Int = {
    var prev = Array.range(0, t.length + 1)
    for (i <- 1 to s.length) {
      val cur = new Array[Int](t.length + 1)
      cur(0) = i
      for (j <- 1 to t.length)
        cur(j) = math.min(math.min(cur(j - 1), prev(j)) + 1, prev(j - 1) + (if (s(i - 1) == t(j - 1)) 0 else 1))
      prev = cur
    }
    prev(t.length)
  }
}
