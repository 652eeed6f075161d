/*
 * Turns a directory of TAC knowledge-base XML files into one UTF-8 tab-separated file, writing one
 * line per entity element with its name, id and type attributes. main takes the input directory
 * and the output path. The SAX parser is set not to load external entities or DTDs.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loader

import java.io.{File, PrintWriter}
import javax.xml.parsers.SAXParserFactory

import scala.xml.XML

object TacKbProcessor {
  def processFile(dir: File, output: File) = {
    var numKbEntries = 0
    val p = new PrintWriter(output, "UTF-8")
    // parser that does not resolve external entities or DTDs
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val xmlLoader = XML.withSAXParser(factory.newSAXParser())
    // Files are handled in listFiles order, which is unsorted. The writer is closed even if
    // parsing fails.
    try dir.listFiles().foreach(file => {
      val data = xmlLoader.loadFile(file)
      (data \\ "entity").foreach(entity => {
        numKbEntries += 1
        // A missing attribute gives empty text, so each line still has three fields.
        val name = entity \ "@name" text
        val id = entity \ "@id" text
        val typ = entity \ "@type" text

        // For example, name Foo, id E1 and type PER give the line Foo, a tab, E1, a tab, PER.
        p.println(name + "\t" + id + "\t" + typ)
      })
    }) finally p.close()
  }

  def main(args: Array[String]) = {
    processFile(new File(args(0)), new File(args(1)))
  }

  class KbEntity(name: String, kb_type: String, kb_id: String) {
    def kbName = name

    def kbType = kb_type

    def kbId = kb_id
  }
}
