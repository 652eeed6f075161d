/*
 * Adds weight export and import to a factorie DotFamily, saving to or loading from a model
 * directory without gzip compression.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loader

import java.io.File

import cc.factorie.DotFamily

trait ExportableTemplateWeights extends DotFamily {
  def exportWeights(modelDir: String): Unit = {
    // Creates the directory and any missing parents so that save has somewhere to write.
    new File(modelDir).mkdirs()
    save(modelDir, gzip = false)
  }

  def importWeights(modelDir: String): Unit = {
    load(modelDir, gzip = false)
  }
}
