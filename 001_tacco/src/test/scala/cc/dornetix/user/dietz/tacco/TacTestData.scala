package cc.dornetix.user.dietz.tacco

import java.io.File
import java.nio.file.Files

import cc.dornetix.user.dietz.tackbp.triplestore.{ReadAllTacSource, ReadTacKb}
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo._

/**
 * The TAC test corpus of the 001 tests: a small KB, two source documents and the entity linking
 * query and annotation files, written to the paths of test.properties and loaded into Redis DB 1
 * by the 002 loaders, once per run. Queries: train EL1 (E0000001), EL2 (E0000003); test EL3
 * (E0000002), EL4 (NIL0001); 2012 EL5 (E0000001), EL6 (NIL0002). IdMap reads the KB once, so a
 * test that reaches it calls load first.
 */
object TacTestData {
  val apw = "APW_ENG_20070101.0001"
  val ng = "eng-NG-31-101177-10944212"

  def write(path: String, text: String): File = {
    val f = new File(path)
    f.getAbsoluteFile.getParentFile.mkdirs()
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f
  }

  /**
   * Writes the files, runs body, then removes them and the folders made for them (for the jobs
   * whose input paths are written in their code).
   */
  def withFiles(files: (String, String)*)(body: => Unit): Unit = {
    def delete(f: File): Unit = { Option(f.listFiles).foreach(_.foreach(delete)); f.delete() }
    val made = files.map { case (path, _) =>
      var dir = new File(path).getAbsoluteFile.getParentFile
      while (!dir.getParentFile.exists) dir = dir.getParentFile
      if (dir.exists) new File(path) else dir
    }
    try {
      files.foreach { case (path, text) => write(path, text) }
      body
    } finally made.foreach(delete)
  }

  private def entity(id: String, title: String, typ: String, name: String, text: String) =
    s"""<entity wiki_title="$title" type="$typ" id="$id" name="$name"><facts class="Infobox"><fact name="name">$name</fact></facts>
       |<wiki_text><![CDATA[$text]]></wiki_text></entity>""".stripMargin

  private def doc(id: String, source: String, text: String) =
    s"""<DOC><DOCID> $id </DOCID><DOCTYPE SOURCE="$source"> NEWS STORY </DOCTYPE><BODY><TEXT>
       |<P>$text</P></TEXT></BODY></DOC>""".stripMargin

  private def queries(qs: (String, String, String)*) = qs.map { case (id, name, docId) =>
    s"""<query id="$id"><name>$name</name><docid>$docId</docid></query>"""
  }.mkString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kbpentlink>\n", "\n", "\n</kbpentlink>\n")

  lazy val load: Unit = {
    new ReadTacKb().processKBFile(write(kbDir + "kb_part-0001.xml", Seq(
      entity("E0000001", "Bill_Clinton", "PER", "Bill Clinton", "William Jefferson Clinton was the 42nd President."),
      entity("E0000002", "Hillary_Rodham_Clinton", "PER", "Hillary Rodham Clinton", "Hillary Rodham Clinton is a politician."),
      entity("E0000003", "American_Broadcasting_Company", "ORG", "ABC", "The American Broadcasting Company is a network."),
      entity("E0000004", "Bill_Clinton", "PER", "William J. Clinton", "A second KB entry of the same article.")
    ).mkString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<knowledge_base>\n", "\n", "\n</knowledge_base>\n")))
    write(sourceDir + "2007/apw.sgm", doc(apw, "newswire", "Former President Bill Clinton spoke in Amherst. Hillary Rodham Clinton joined him."))
    write(sourceDir + "ng.sgm", doc(ng, "usenet", "The ABC network showed the game &amp; Joe Nobody watched it."))
    new ReadAllTacSource().processSource()
    write(el2010trainQueryFile, queries(("EL1", "Bill Clinton", apw)))
    write(el2010trainAnnoFile, "EL1\tE0000001\tPER\n")
    write(el2010evalQueryFile, queries(("EL2", "ABC", ng)))
    write(el2010evalAnnoFile, "EL2\tE0000003\tORG\n")
    write(elTestQueryFile, queries(("EL3", "Hillary Rodham Clinton", apw), ("EL4", "Joe Nobody", ng)))
    write(elTestAnnoFile, "EL3\tE0000002\tPER\nEL4\tNIL0001\tPER\n")
    write(el2012QueryFile, queries(("EL5", "Bill Clinton", apw), ("EL6", "Joe Nobody", ng)))
    write(el2012AnnoFile, "EL5\tE0000001\tPER\nEL6\tNIL0002\tPER\n")
  }
}
