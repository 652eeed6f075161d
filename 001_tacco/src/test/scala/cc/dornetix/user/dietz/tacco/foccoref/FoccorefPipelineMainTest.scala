package cc.dornetix.user.dietz.tacco.foccoref

import cc.dornetix.user.dietz.tacco.TacTestData.{apw, ng, withFiles}
import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.jwpltest.JwplFixture
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractor
import org.junit.Assert._
import org.junit.Test

class FoccorefPipelineMainTest {
  /** A CoreNLP XML file of one sentence; the words of ners carry their NER type, the others O. */
  def nlp(docId: String, source: String, text: String, ners: Map[String, String]): (String, String) = {
    val tokens = "\\w+|[^\\w\\s]".r.findAllMatchIn(text).map(m =>
      s"<token><word>$m</word><POS>NN</POS><NER>${ners.getOrElse(m.matched, "O")}</NER>" +
        s"<CharacterOffsetBegin>${m.start}</CharacterOffsetBegin><CharacterOffsetEnd>${m.end}</CharacterOffsetEnd></token>")
    (NlpExtractor.getNlpFile(docId, source).getPath,
      s"""<root><document><sentences><sentence id="1"><tokens>${tokens.mkString}</tokens></sentence></sentences></document></root>""")
  }

  @Test def printsTheQueryDocumentsMentionsAndTheWikiLinksOfTheirCandidates(): Unit = {
    GalagoTestIndex.load
    val per = Seq("Bill", "Hillary", "Rodham", "Clinton", "Joe", "Nobody").map(_ -> "PERSON").toMap ++
      Map("Amherst" -> "LOCATION", "ABC" -> "ORGANIZATION")
    var out = ""
    // the NLP files exist only while the job runs (other tests expect the queries without them)
    withFiles(
      nlp(apw, "tac", "Former President Bill Clinton spoke in Amherst. Hillary Rodham Clinton joined him.", per),
      nlp(ng, "tac", "The ABC network showed the game and Joe Nobody watched it.", per),
      nlp("Bill_Clinton", "wiki", "Bill Clinton is married to Hillary Rodham Clinton.", per),
      nlp("Hillary_Rodham_Clinton", "wiki", "Hillary Rodham Clinton is a politician.", per),
      nlp("American_Broadcasting_Company", "wiki", "ABC is a network.", per)
    )(out = JwplFixture.printed(FoccorefPipelineMain.main(Array())))
    val mentions = out.split("\n").filter(_.startsWith("CorefMention(NlpXmlMention("))
    def printed(parts: String*) = assertTrue(out, mentions.exists(m => parts.forall(m.contains)))
    // EL3 (Hillary Rodham Clinton): the query mention with the query's candidates, the document's other NERs
    printed("(Hillary Rodham Clinton,", s",$apw,", "(Hillary_Rodham_Clinton (5043192), Bill_Clinton (3356)),true,false,false,true,true)")
    printed("(Amherst,", s",$apw,")
    // a title mention per candidate, and the NERs of a candidate's page with the pages it links to in JWPL
    printed("(Bill Clinton,WrappedArray(Bill, Clinton),-1,", ",Bill_Clinton,List(Bill_Clinton (3356)),false,true,false,false,false)")
    printed("(Hillary Rodham Clinton,List(Hillary, Rodham, Clinton),1,true,0,3,0,22)", ",Hillary_Rodham_Clinton,ListBuffer(Bill_Clinton (3356)),false,false,true,false,false)")
    printed("(Hillary Rodham Clinton,List(Hillary, Rodham, Clinton),1,true,5,8,", ",Bill_Clinton,ListBuffer(", "American_Broadcasting_Company (18931)", "Hillary_Rodham_Clinton (5043192)", "),false,false,true,false,false)")
    // EL4 (Joe Nobody): no candidates in the index
    printed("(Joe Nobody,", s",$ng,", "(),true,false,false,true,true)")
  }
}
