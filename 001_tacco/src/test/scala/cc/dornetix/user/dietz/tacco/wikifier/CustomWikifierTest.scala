package cc.dornetix.user.dietz.tacco.wikifier

import java.io.{File, PrintWriter}

import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class CustomWikifierTest {
  def write(path: String, text: String): Unit = {
    new File(path).getParentFile.mkdirs()
    val w = new PrintWriter(path, "UTF-8"); w.print(text); w.close()
  }

  // the settings name these files; they must exist before CustomWikifier loads its config
  write(ConfInfo.absolutePathToWikifierConfigFile, "wikipediaTitles=target/wikifier/titles.tsv\n")
  write("target/wikifier/titles.tsv", "1\tBill_Clinton\n2\tHillary_Clinton\n3\tClinton,_Iowa\n4\tParis\n")
  write(ConfInfo.pathToFinalLinkabilityFile, "")

  @Test def candidatesOfTheQueryMentionWithTheirComponentsLinkerScore(): Unit = {
    val text = "Bill Clinton met Hillary Clinton in Paris. Clinton spoke."
    val cands = WikifierCandidateGenerator.getCandidatesFromWikifier(text, "Q1", "D1", "Clinton", "PER").toMap
    assertEquals(Set("Bill_Clinton", "Hillary_Clinton", "Clinton,_Iowa"), cands.keySet)
    for ((title, (cand, linkerScore)) <- cands) {
      assertEquals(title, cand.normalizedTitleName)
      // the linker score of the (last) component is its top candidate's score
      assertEquals(cands.values.map(_._1.rankerScore).max, linkerScore, 1e-9)
    }
    assertTrue(cands("Bill_Clinton")._1.rankerScore > cands("Clinton,_Iowa")._1.rankerScore)

    val scores = WikifierCandidateGenerator.getScores(text, "Q1", "D1", "Clinton", "PER", "Bill_Clinton")
    assertEquals((cands("Bill_Clinton")._1.rankerScore, cands("Bill_Clinton")._2), scores)
    assertEquals((0.0, -1.0), WikifierCandidateGenerator.getScores(text, "Q1", "D1", "Clinton", "PER", "Paris"))
  }

  @Test def failedWikificationIsLoggedAndGivesNoCandidates(): Unit = {
    assertTrue(WikifierCandidateGenerator.getCandidatesFromWikifier("Nothing here.", "Q2", "D2", "Clinton", "PER").isEmpty)
    assertTrue(Source.fromFile(ConfInfo.logFile).getLines().contains("QueryId-Q2: Wikification failed"))
  }
}
