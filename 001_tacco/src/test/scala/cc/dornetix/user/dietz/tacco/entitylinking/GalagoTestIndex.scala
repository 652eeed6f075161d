/*
 * Writes a TREC-text KB of three pages and a file of two source documents next to the Galago
 * parameter file. It then points that file's tackb and pseudorelevance indexes at them and empties
 * the Galago run directory.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.TacTestData
import cc.dornetix.user.dietz.tacco.TacTestData.{apw, ng, write}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

/**
 * The Galago indexes of the tests, beside the TAC test corpus: the KB pages ("tackb") and the TAC
 * source documents ("pseudorelevance"), named by the parameter file of test.properties.
 */
object GalagoTestIndex {
  /**
   * Builds one TREC-text document, with meta lines placed between DOCNO and TEXT, for example the
   * wikiId and the comma-joined tacIds of a KB page.
   */
  private def doc(name: String, meta: String, text: String) =
    s"<DOC>\n<DOCNO>$name</DOCNO>\n$meta<TEXT>\n$text\n</TEXT>\n</DOC>\n"

  /**
   * Being a lazy Unit val, the files are written at most once per JVM, however many tests touch
   * load; the TAC test data is loaded first.
   */
  lazy val load: Unit = {
    TacTestData.load
    val dir = new java.io.File(ConfInfo.galagoPseudoJsonParameterFile).getParent
    write(dir + "/kb.trectext",
      doc("Bill_Clinton", "<wikiId>3356</wikiId>\n<tacIds>E0000001,E0000004</tacIds>\n",
        "<title>Bill Clinton</title> <anchor-exact>Bill Clinton</anchor-exact> <text>William Jefferson Clinton was the 42nd President.</text>") +
      doc("Hillary_Rodham_Clinton", "<wikiId>5043192</wikiId>\n<tacIds>E0000002</tacIds>\n",
        "<title>Hillary Rodham Clinton</title> <text>Hillary Rodham Clinton is a politician.</text>") +
      doc("American_Broadcasting_Company", "<wikiId>18931</wikiId>\n<tacIds>E0000003</tacIds>\n",
        "<title>American Broadcasting Company</title> <anchor-exact>ABC</anchor-exact> <text>ABC is a network.</text>"))
    write(dir + "/source.trectext",
      doc(apw, "", "Former President Bill Clinton spoke in Amherst. Hillary Rodham Clinton joined him.") +
      doc(ng, "", "The ABC network showed the game and Joe Nobody watched it."))
    write(ConfInfo.galagoPseudoJsonParameterFile,
      s"""{"index": {"tackb": "$dir/kb.trectext", "pseudorelevance": "$dir/source.trectext"}}""")
    new java.io.File(ConfInfo.galagoRunDir).mkdirs()
    // mkdirs makes sure the directory exists, so listFiles does not return null; then every file
    // left in the run directory is deleted.
    new java.io.File(ConfInfo.galagoRunDir).listFiles().foreach(_.delete())
  }
}
