package cc.dornetix.user.dietz.tacco

import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.JavaConverters._

/**
 * Prints the settings in force, one key=value a line, sorted by key.
 */
object PrintConfInfo {
  def print(): Unit = {
    for (key <- ConfInfo.conf.stringPropertyNames().asScala.toSeq.sorted) {
      println(key + "=" + ConfInfo.conf.getProperty(key))
    }
  }
}
