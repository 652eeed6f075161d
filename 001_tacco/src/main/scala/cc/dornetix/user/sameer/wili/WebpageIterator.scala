package cc.dornetix.user.sameer.wili

import scala.io.Source

/**
 * Reads the pages of a wikilinks file, at most takeOnly of them. Pages are separated by blank
 * lines; within a page, tab-separated lines
 * {{{
 * URL      <url>
 * MENTION  <anchor text>  <offset>  <wikipedia url>
 * }}}
 * give its url and mentions; lines of other kinds (such as TOKEN) are skipped.
 */
class WebpageIterator(filename: String, takeOnly: Int) extends Iterator[Webpage] {
  private val source = Source.fromFile(filename, "UTF-8")
  private val lines = source.getLines().buffered
  private var count = 0
  private var open = true

  def hasNext: Boolean = open && {
    while (lines.hasNext && lines.head.trim.isEmpty) lines.next()
    open = count < takeOnly && lines.hasNext
    if (!open) source.close()
    open
  }

  def next(): Webpage = {
    if (!hasNext) throw new NoSuchElementException("no more pages in " + filename)
    var url: String = null
    val mentions = Seq.newBuilder[Mention]
    while (lines.hasNext && lines.head.trim.nonEmpty) {
      val cols = lines.next().split("\t")
      cols(0) match {
        case "URL" => url = cols(1)
        case "MENTION" => mentions += Mention(cols(1), cols(2).toInt, cols(3))
        case _ =>
      }
    }
    count += 1
    Webpage(count - 1, url, mentions.result())
  }
}
