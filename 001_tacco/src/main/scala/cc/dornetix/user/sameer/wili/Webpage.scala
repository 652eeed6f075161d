package cc.dornetix.user.sameer.wili

/**
 * A link of a wikilinks page: its anchor text, its character offset in the page and the Wikipedia
 * page it points to (as written in the links file, e.g. http://en.wikipedia.org/wiki/Title).
 */
case class Mention(text: String, offset: Int, wikiURL: String)

/**
 * A page of the wikilinks file. The id is the page's number in the file (from 0), which names its
 * content file under ConfInfo.wiliFiles.
 */
case class Webpage(id: Int, url: String, mentions: Seq[Mention])
