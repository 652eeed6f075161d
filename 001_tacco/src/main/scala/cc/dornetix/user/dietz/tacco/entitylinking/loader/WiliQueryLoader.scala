/*
 * Builds entity-linking queries from a links file. Each page from WebpageIterator becomes a
 * WiliDocument whose context terms and full text are loaded from gzip XML files only when its
 * closures are called. Each mention on the page becomes a query that is registered on that
 * document before finish() is called. splitQueries divides the queries by a predicate into train
 * and test sets, and configuration can truncate each set.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loader

import cc.dornetix.user.dietz.tacco.data.{WiliDocument, WiliELQuery, WiliQueryImpl}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.sameer.wili.WebpageIterator

import scala.collection.mutable.ListBuffer

object WiliQueryLoader {

  def allQueries: Seq[WiliELQuery] = {
    val wiliLinksFileLocation = cc.dornetix.user.dietz.tacco.util.ConfInfo.wiliLinks
    val baseContentDir = cc.dornetix.user.dietz.tacco.util.ConfInfo.wiliFiles
    // content files are grouped into directories of 1000 pages each
    def fileLocation(id: Int, baseDirectory: String) = {
      val g = id / 1000
      // For example, id 12345 gives g = 12 and v = 345, so the path is "base/000012/345".
      val v = id % 1000
      "%s/%06d/%d".format(baseDirectory, g, v)
    }
    def contextTermLoader(wp: cc.dornetix.user.sameer.wili.Webpage, baseDirectory: String) = {
      XmlLoader.contextViaGzipSax(fileLocation(wp.id, baseDirectory))
    }
    def fullTextLoader(wp: cc.dornetix.user.sameer.wili.Webpage, baseDirectory: String) = {
      XmlLoader.fullTextViaGzipSax(fileLocation(wp.id, baseDirectory))
    }

    val documents = ListBuffer[WiliDocument]()
    val queriesNested = for (wp <- new WebpageIterator(wiliLinksFileLocation, takeOnly = cc.dornetix.user.dietz.tacco.util.ConfInfo.restrictWiliPages)) yield {
      val doc: WiliDocument = new WiliDocument(wp.url, wp.id, () => contextTermLoader(wp, baseContentDir), () => fullTextLoader(wp, baseContentDir))
      documents += doc

      val qs = for (mention <- wp.mentions) yield {
        // The query id joins the page id and the mention offset, e.g. page 7 with offset 120 gives
        // "7#120".
        val q: WiliQueryImpl = new WiliQueryImpl(wp.url, wp.id + "#" + mention.offset, mention.text, mention.wikiURL, doc)
        doc.mentionsMut += q
        q
      }
      // finish() runs only after every mention of this page has been added to mentionsMut.
      doc.finish()
      qs
    }

    // Flattening merges the per-page query lists into one sequence in page order.
    queriesNested.flatten.toSeq
  }

  def splitQueries(criterion: (WiliELQuery => Boolean)): (Seq[WiliELQuery], Seq[WiliELQuery]) = {
    val train = allQueries.filter(criterion)
    // allQueries is a def, so each call rereads the links file and builds new documents, which
    // means train and test come from separate passes.
    val test = allQueries.filter(!criterion(_))
    val train1 = if (ConfInfo.restricTrainQueries) {
      println("restrictTrainQueries")
      train.take(ConfInfo.numTrainQueries)
    } else train
    val test1 = if (ConfInfo.restricTestQueries) {
      println("restrictTestQueries")
      test.take(ConfInfo.numTestQueries)
    } else test
    println("train size = " + train1.length + ". test size = " + test1.length + ".")
    (train1, test1)
  }

}

object App {
  def main(args: Array[String]): Unit = {
    for (q <- WiliQueryLoader.allQueries.take(10)) {
      println(q)
      println(q.contextTerms.take(40).mkString(" "))

      for (m <- q.asInstanceOf[WiliQueryImpl].wilidoc.mentions) {
        println(m.name)
      }
      println("")
    }
  }
}
