// Stand-in for the Illinois wikifier's ReferenceAssistant, written from this project's callers
// (tacco.wikifier.CustomWikifier).
package CommonSenseWikifier

import CommonSenseWikifier.WikiDataAccess.ProtobufferBasedWikipediaAccess

object ReferenceAssistant {
  /** The categories the titles file gives for a title, "" if none or unknown. */
  def getTitleCategories(title: String): String =
    ProtobufferBasedWikipediaAccess.titles.get(title).map(_.categories).getOrElse("")
}
