package cc.dornetix.user.dietz.tacco.entitylinking.loader

import java.io.FileInputStream
import java.util.zip.GZIPInputStream

import cc.dornetix.user.dietz.tackbp.parse.{TacSourceDocument, TacSourceHandler, TacSourceReader}
import cc.dornetix.user.dietz.tackbp.triplestore.sax.{TacDefaultHandler, TacSaxHelper}
import org.xml.sax.{Attributes, InputSource, SAXException}

import scala.collection.mutable.ListBuffer

/**
 * Reads the text of a document: a TAC source file (.sgm), or a gzipped XML page (file + ".gz");
 * the context terms are that text tokenized by TextNormalizer.contextPlainFromString.
 */
object XmlLoader {

  /**
   * The texts of the file's documents without markup, one paragraph each.
   */
  def fullTextViaTacSource(file: String): String = {
    val texts = ListBuffer[String]()
    new TacSourceReader(new TacSourceHandler {
      override def foundDoc(doc: TacSourceDocument): Unit = texts += doc.getFulltext
    }).readSourceFile(file)
    texts.mkString("\n\n")
  }

  def contextViaTacSource(file: String): Seq[String] = TextNormalizer.contextPlainFromString(fullTextViaTacSource(file))

  /**
   * The character data of the page, each element closed by a space. A page that is not well-formed
   * gives the text up to the fault.
   */
  def fullTextViaGzipSax(file: String): String = {
    val handler = new TacDefaultHandler {
      val text = new StringBuilder
      override def startTag(tagName: String, atts: Attributes): Unit = {}
      override def endTag(tagName: String): Unit = text.append(' ')
      override def shouldTakeChars(): Boolean = true
      override def characters(ch: Array[Char], start: Int, length: Int): Unit = text.appendAll(ch, start, length)
    }
    val in = new GZIPInputStream(new FileInputStream(file + ".gz"))
    try {
      TacSaxHelper.createXMLReader(handler).parse(new InputSource(in))
    } catch {
      case e: SAXException => System.err.println("Cannot parse " + file + ".gz: " + e.getMessage)
    } finally {
      in.close()
    }
    handler.text.toString.trim
  }

  def contextViaGzipSax(file: String): Seq[String] = TextNormalizer.contextPlainFromString(fullTextViaGzipSax(file))
}
