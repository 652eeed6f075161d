package cc.dornetix.user.dietz.tacco.nlp

import cc.dornetix.user.dietz.tacco.util.ConfInfo
import java.io.{File, FileWriter, PrintWriter}

/**
 * The per-document NLP files (Stanford CoreNLP XML) live at nlpExtractPathStanford + source + "/" +
 * safe doc id + ".xml". A document without one is queued: its text goes to text/source/safe doc id
 * and its path to queue/source.list, both under nlpExtractPathStanford; the script that
 * createExtractScript writes there runs CoreNLP over the queued files.
 */
object NlpExtractor {
  val extractScript = ConfInfo.nlpExtractPathStanford + "extract.sh"

  /**
   * URL-encodes the id, so that distinct ids give distinct names without separators.
   */
  def getSafeFileName(docId: String, source: String): String = java.net.URLEncoder.encode(docId, "UTF-8")

  def getNlpFile(docId: String, source: String) =
    new File(ConfInfo.nlpExtractPathStanford + source + "/" + getSafeFileName(docId, source) + ".xml")

  /**
   * The NLP file if it exists; otherwise the document is queued once (fullText is only called then)
   * and the result is None.
   */
  def getOrQueueNlp(fullText: () => String, docId: String, source: String): Option[File] = {
    val nlpFile = getNlpFile(docId, source)
    if (nlpFile.exists) Some(nlpFile)
    else synchronized {
      val textFile = new File(ConfInfo.nlpExtractPathStanford + "text/" + source + "/" + getSafeFileName(docId, source))
      if (!textFile.exists) {
        textFile.getParentFile.mkdirs()
        write(textFile, fullText(), append = false)
        val queue = new File(ConfInfo.nlpExtractPathStanford + "queue/" + source + ".list")
        queue.getParentFile.mkdirs()
        write(queue, textFile.getAbsolutePath + "\n", append = true)
      }
      None
    }
  }

  def createExtractScript() {
    val script = new File(extractScript)
    script.getParentFile.mkdirs()
    write(script,
      """#!/bin/sh
        |# Runs Stanford CoreNLP over the documents queued in queue/SOURCE.list and writes SOURCE/DOCID.xml;
        |# documents that have their file already are skipped. CORENLP_HOME is the folder of the CoreNLP jars.
        |cd "$(dirname "$0")" || exit 1
        |for list in queue/*.list; do
        |  [ -f "$list" ] || continue
        |  source=$(basename "$list" .list)
        |  mkdir -p "$source"
        |  java -mx4g -cp "$CORENLP_HOME/*" edu.stanford.nlp.pipeline.StanfordCoreNLP \
        |    -annotators tokenize,ssplit,pos,lemma,ner,parse,dcoref -outputFormat xml -noClobber \
        |    -filelist "$list" -outputDirectory "$source" || exit 1
        |done
        |""".stripMargin, append = false)
    script.setExecutable(true)
    println("NLP extraction script: " + script.getPath)
  }

  private def write(f: File, text: String, append: Boolean) {
    val out = new PrintWriter(new FileWriter(f, append))
    try out.print(text) finally out.close()
  }
}
