/*
 * Compares where link mentions fall in two renderings of the same web page, printing text only.
 * For each page from a WebpageIterator, the page's full text is loaded through XmlLoader and its
 * raw HTML is read from the gzipped file, both located by page id. For pages whose full text is
 * longer than 10 characters, each mention's offset is used to cut a small window from both texts.
 */
package cc.dornetix.user.dietz.tacco.nlp.anchor

import java.io.{InputStreamReader, BufferedReader, FileInputStream}
import java.util.zip.GZIPInputStream

import cc.dornetix.user.dietz.tacco.entitylinking.loader.XmlLoader
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.sameer.wili.{Webpage, WebpageIterator}

class AnchorTextTrainingDataGenerator {
  val baseContentDir = ConfInfo.wiliFiles

  /**
   * Pages are bucketed by id / 1000, zero-padded to six digits. For example, id 123456 maps to
   * "<base>/000123/456".
   */
  def fileLocation(id: Int): String = {
    "%s/%06d/%d".format(baseContentDir, id / 1000, id % 1000)
  }

  /**
   * The empty second parameter list means nothing is read until that list is applied.
   */
  def contextTermLoader(wp: Webpage)() = {
    XmlLoader.contextViaGzipSax(fileLocation(wp.id))
  }

  def fullTextLoader(wp: Webpage)() = {
    XmlLoader.fullTextViaGzipSax(fileLocation(wp.id))
  }

  def rawHtml(wp: Webpage)() = {
    val fileLoc = fileLocation(wp.id)
    // The path from fileLocation has ".gz" appended here; the whole file is decoded into memory.
    val contentStream = new GZIPInputStream(new FileInputStream(fileLoc + ".gz"))
    val buff: StringBuffer = new StringBuffer()

    var line: String = ""
    val reader = new BufferedReader(new InputStreamReader(contentStream))
    // readLine drops line terminators; each is put back, so the offsets count the page's newlines
    try {
      while (line != null) {
        line = reader.readLine
        if(line != null)
          buff.append(line).append('\n')
      }
    } finally {
      reader.close()
    }
    buff.toString
  }

  def substring(text:String, begin:Int, end:Int) = {
    // Both bounds are clamped to [0, length], so windows near either end of the text shrink
    // instead of going out of range.
    val begin2 = math.min(math.max(0, begin), text.length)
    val end2 = math.min(math.max(0, end), text.length)
    val length = text.length()
    val txt = text.substring(begin2, end2)
    println("." + txt)
    txt
  }

  def writeTrainingData() {
    new WebpageIterator(ConfInfo.wiliLinks, 5).foreach(wp => {
      var url = wp.url
      var id = wp.id
      val fullText = fullTextLoader(wp)()
      val rawText = rawHtml(wp)()

      // Pages with 10 or fewer characters of full text produce no output.
      if(fullText.length > 10) {
        wp.mentions.foreach(m => {
          println()
          println("mention:" + m.text + " offset: " + m.offset)
          // The same window is cut from both texts: 10 characters before the offset through 10
          // after the mention's end.
          println("rawText: " + substring(rawText, m.offset - 10, m.offset + m.text.length + 10))
          println("fullText: " + substring(fullText, m.offset - 10, m.offset + m.text.length + 10))
        })
      }


    })
  }
}

object AnchorTextTrainingDataGeneratorApp extends AnchorTextTrainingDataGenerator {
  def main(args: Array[String]) {
    writeTrainingData()
  }
}
