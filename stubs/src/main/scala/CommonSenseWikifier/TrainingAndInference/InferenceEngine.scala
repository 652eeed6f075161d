// Stand-in for the Illinois wikifier's inference (CommonSenseWikifier.TrainingAndInference), written
// from this project's callers (tacco.wikifier.CustomWikifier). No learned model: each mention's
// candidates are the known Wikipedia titles that share a word with it, scored by word overlap.
package CommonSenseWikifier.TrainingAndInference

import CommonSenseWikifier.ProblemRepresentationDatastructures.{Component, DisambiguationCandidate, DisambiguationProblem}
import CommonSenseWikifier.WikiDataAccess.ProtobufferBasedWikipediaAccess

class InferenceEngine(training: Boolean) {
  /**
   * Adds a component for every mention of the problem that has candidates. A title's score is the
   * mean of the word overlap (Jaccard) of mention and title, and the share of the title's words that
   * occur in the text. The other arguments are not used.
   */
  def annotate(problem: DisambiguationProblem, gold: AnyRef, a: Boolean, b: Boolean, level: Int): Unit = {
    val textWords = problem.ta.words
    for (i <- 0 until problem.instances.size()) {
      val ri = problem.instances.elementAt(i)
      val mentionWords = ProtobufferBasedWikipediaAccess.words(ri.surfaceForm)
      val scored = for (t <- mentionWords.toSeq.flatMap(ProtobufferBasedWikipediaAccess.titlesWithWord).distinct) yield {
        val tw = ProtobufferBasedWikipediaAccess.words(t.title)
        val jaccard = (tw & mentionWords).size.toDouble / (tw | mentionWords).size
        val inText = (tw & textWords).size.toDouble / tw.size
        new DisambiguationCandidate(t.title, t, (jaccard + inText) / 2)
      }
      if (scored.nonEmpty) {
        val cands = new java.util.Vector[DisambiguationCandidate]()
        scored.sortBy(c => (-c.rankerScore, c.normalizedTitleName)).foreach(cands.addElement)
        val component = new Component(ri.surfaceForm, ri.characterOffset, ri.characterLength, cands)
        ri.assignedEntity = component
        problem.components.addElement(component)
      }
    }
  }
}
