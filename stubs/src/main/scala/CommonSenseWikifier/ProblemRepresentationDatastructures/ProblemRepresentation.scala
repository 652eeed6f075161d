// Stand-in for the Illinois wikifier's problem classes (package
// CommonSenseWikifier.ProblemRepresentationDatastructures), written from this project's callers
// (tacco.wikifier.CustomWikifier). The wikifier and its NLP server are not rebuilt: the "curator"
// here only splits the text into words, and InferenceEngine scores Wikipedia titles by their words.
package CommonSenseWikifier.ProblemRepresentationDatastructures

import java.io.FileInputStream
import java.util.Properties

import CommonSenseWikifier.WikiDataAccess.{ProtobufferBasedWikipediaAccess, WikiData}

/**
 * The wikifier's settings. The config file is a properties file; its key wikipediaTitles names the
 * Wikipedia titles the wikifier knows (see ProtobufferBasedWikipediaAccess).
 */
object ParametersAndGlobalVariables {
  val config = new Properties()

  def loadConfig(path: String): Unit = {
    val in = new FileInputStream(path)
    try config.load(in) finally in.close()
  }

  /** The NLP annotation of a text: the text and its words. */
  object curator {
    def getTextAnnotation(text: String) = new TextAnnotation(text)
  }
}

class TextAnnotation(text: String) {
  val words: Set[String] = ProtobufferBasedWikipediaAccess.words(text)
}

/** A mention to link: set field by field by the caller. */
class ReferenceInstance {
  var annotations: java.util.Vector[String] = _
  var annotatorIds: java.util.Vector[String] = _
  var assignedEntity: Component = _
  var characterLength: Int = 0
  var characterOffset: Int = 0
  var chosenAnnotation: String = _
  var comments: String = _
  var rawTextFilename: String = _
  var surfaceForm: String = _
}

/** A proposed Wikipedia title with its score. */
class DisambiguationCandidate(val normalizedTitleName: String, val wikiData: WikiData, val rankerScore: Double)

/**
 * A mention the inference could link: its candidates best first (the last prediction level), the
 * top one, and the linker score (the top candidate's score).
 */
class Component(val surfaceForm: String, val startOffsetCharsInText: Int, val entityLengthChars: Int,
                candidates: java.util.Vector[DisambiguationCandidate]) {
  def getLastPredictionLevel = candidates
  def topDisambiguation = candidates.elementAt(0)
  def linkerScore = topDisambiguation.rankerScore
}

class DisambiguationProblem(rawTextFilename: String, val ta: TextAnnotation, val instances: java.util.Vector[ReferenceInstance]) {
  /** Filled by InferenceEngine.annotate. */
  val components = new java.util.Vector[Component]()
}
