package cc.dornetix.user.dietz.tacco.wikifier

import cc.dornetix.user.dietz.tacco.TacTestData.write
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class CustomWikifierTest {
  @Test def candidatesOfTheQueryMentionWithTheirComponentsLinkerScore(): Unit = {
    WikifierTestData.load
    val text = "Bill Clinton met Hillary Rodham Clinton in Paris. Clinton spoke."
    val cands = WikifierCandidateGenerator.getCandidatesFromWikifier(text, "Q1", "D1", "Clinton", "PER").toMap
    assertEquals(Set("Bill_Clinton", "Hillary_Rodham_Clinton", "Clinton,_Iowa", "Clinton_County,_New_York", "Clinton_Foundation"), cands.keySet)
    for ((title, (cand, linkerScore)) <- cands) {
      assertEquals(title, cand.normalizedTitleName)
      // each candidate carries its component's linker score (the stand-in's best ranker score)
      assertEquals(cands.values.map(_._1.rankerScore).max, linkerScore, 1e-9)
    }
    assertTrue(cands("Bill_Clinton")._1.rankerScore > cands("Clinton,_Iowa")._1.rankerScore)

    val scores = WikifierCandidateGenerator.getScores(text, "Q1", "D1", "Clinton", "PER", "Bill_Clinton")
    assertEquals((cands("Bill_Clinton")._1.rankerScore, cands("Bill_Clinton")._2), scores)
    assertEquals((0.0, -1.0), WikifierCandidateGenerator.getScores(text, "Q1", "D1", "Clinton", "PER", "Paris"))
  }

  @Test def aQueryNormalizedToALinkableFormOfAnotherLengthIsWikifiedInTheRewrittenText(): Unit = {
    WikifierTestData.load
    // "BillClinton" is not linkable; it has the approximate key of the linkable title "Bill Clinton"
    write(ConfInfo.pathToFinalLinkabilityFile, "Bill Clinton\t50\t60\tTITLE\n")
    try {
      val cands = WikifierCandidateGenerator.getCandidatesFromWikifier("BillClinton met Hillary Rodham Clinton in Paris.", "Q3", "D3", "BillClinton", "PER").toMap
      assertEquals(Set("Bill_Clinton", "Hillary_Rodham_Clinton", "Clinton,_Iowa", "Clinton_County,_New_York", "Clinton_Foundation"), cands.keySet)
      // the wikifier reads "Bill Clinton" at the mention's offsets, so both words of the title are in the text
      assertEquals(1.0, cands("Bill_Clinton")._1.rankerScore, 1e-9)
    } finally write(ConfInfo.pathToFinalLinkabilityFile, "")
  }

  @Test def failedWikificationIsLoggedAndGivesNoCandidates(): Unit = {
    WikifierTestData.load
    assertTrue(WikifierCandidateGenerator.getCandidatesFromWikifier("Nothing here.", "Q2", "D2", "Clinton", "PER").isEmpty)
    assertTrue(Source.fromFile(ConfInfo.logFile).getLines().contains("QueryId-Q2: Wikification failed"))
  }
}
