// Stand-in for Galago's parsed document (org.lemurproject.galago.core.parse.Document), written from
// this project's callers: a name, its text, the terms and tags the text parses into, and metadata.
package org.lemurproject.galago.core.parse

/** A field of the text: the terms from begin (inclusive) to end (exclusive) lie inside <name>...</name>. */
class Tag(val name: String, val begin: Int, val end: Int)

class Document(val identifier: String, val text: String) {
  var terms: java.util.List[String] = new java.util.ArrayList[String]()
  var tags: java.util.List[Tag] = new java.util.ArrayList[Tag]()
  var metadata: java.util.Map[String, String] = new java.util.HashMap[String, String]()
}
