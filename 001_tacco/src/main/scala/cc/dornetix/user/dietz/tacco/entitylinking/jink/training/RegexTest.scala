package cc.dornetix.user.dietz.tacco.entitylinking.jink.training

object RegexTest {

  def main(args: Array[String]) {
    def cleanAnchorText(text: String): String = text.replaceAll("[,_\\.;\\-_:]", " ")
    println(cleanAnchorText("Anna lena Berg"))
  }
}
