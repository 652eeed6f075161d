/*
 * Links one query mention in a document to Wikipedia titles and exposes the resulting candidate
 * scores. A query first has its surface form rewritten to the most linkable form that shares its
 * approximate key, taken from a linkability index file. Each occurrence of that form then becomes
 * a reference instance, and the text is annotated and run through the inference engine.
 * WikifierCandidateGenerator caches each query's candidates by query id and answers score lookups,
 * while buildAndSaveOutput renders a solved problem as tagged text. ParametersAndGlobalVariables
 * must hold the loaded configuration before any of this runs.
 */
package cc.dornetix.user.dietz.tacco.wikifier

import java.io._
import java.util.StringTokenizer

import CommonSenseWikifier.ProblemRepresentationDatastructures.{ParametersAndGlobalVariables, DisambiguationProblem, ReferenceInstance, DisambiguationCandidate}
import CommonSenseWikifier.ReferenceAssistant
import CommonSenseWikifier.TrainingAndInference.InferenceEngine
import CommonSenseWikifier.WikiDataAccess.ProtobufferBasedWikipediaAccess
import TAC.TacEngEntityLinking.WikititleTacEntityIdManager
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.mutable.HashMap
import scala.io.Source

/**
 * This class includes methods for calling the wikifier system on individual mentions.
 */
object CustomWikifier {

  /**
   * The configuration loads once, when the object is first touched, so the curator and other
   * globals used below are set before any method runs.
   */
  val absolutePathToWikifierConfigFile = ConfInfo.absolutePathToWikifierConfigFile;
  ParametersAndGlobalVariables.loadConfig(absolutePathToWikifierConfigFile);

  val outfilename = ConfInfo.wikifierOutputFile

  /**
   * Returns Some(solved problem) or None; any failure is appended to the log file instead of
   * propagating.
   */
  def getDisambiguationForSingleQuery(text: String, queryId: String, docid: String, sf: String, entityType: String) = {
    try {
      // The linkability index is reread from disk on every call, because no matcher is kept
      // between queries.
      val matcher = new ApproximateSurfaceFormMatcher(ConfInfo.pathToFinalLinkabilityFile)

      // Passing no id manager makes every instance's gold label "UNKNOWN".
      val problems = queriesToReferenceInstances(matcher, text, queryId, docid, sf, entityType, null)

      // the instances' offsets are those of the text with sf rewritten to their surface form, the linkable form
      annotateWithWikifierNoCurator(text.replace(sf, problems.elementAt(0).surfaceForm), problems, absolutePathToWikifierConfigFile)
    } catch {
      // This also catches the "surface form not found" exception and an empty instance vector,
      // since elementAt(0) throws on it.
      case e: Exception =>
        //write to log file
        val fw = new FileWriter(new File(ConfInfo.logFile), true)
        fw.write(s"QueryId-$queryId: Wikification failed\n")
        fw.close()
        None
    }
  }

  /**
   * Builds the problem from a curator annotation of fullText, retrying on exceptions, then runs
   * inference on it. It returns None if every attempt fails or anything else throws.
   */
  def annotateWithWikifierNoCurator(fullText: String, refInstances: java.util.Vector[ReferenceInstance], absolutePathToWikifierConfigFile: String) = {
    try {
      val inference = new InferenceEngine(false)

      // I am assumming all the reference instances correspond to the same ID
      val rawTextfileName = refInstances.elementAt(0).rawTextFilename

      println("Processing the file : " + rawTextfileName);
      println("Constructing the problem...")

      // The guard is re-checked on each pass, so after the first success the remaining passes do
      // nothing, which allows at most 100 curator attempts.
      var problemOpt: Option[DisambiguationProblem] = None
      // try up to 100 time to build a problem, exit otherwise:
      for (i <- 1 to 100 if problemOpt == None) {
        try {
          val ta = ParametersAndGlobalVariables.curator.getTextAnnotation(fullText);

          // The first instance's raw text filename, the docid, serves as the problem's name for
          // all instances.
          problemOpt = Some(new DisambiguationProblem(rawTextfileName, ta, refInstances));

        } catch {
          case e: Exception => {
            println("Exception caught when building a problem: ");
            e.printStackTrace();
            println("Trying again!");
          }

        }
      }

      problemOpt match {
        case Some(problem) => {
          println("Done constructing the problem; running the inference");

          // Inference fills problem.components, which buildAndSaveOutput and the candidate
          // generator read afterwards.
          inference.annotate(problem, null, false, false, 0);

          println("Done running the inference");

          Some(problem)
        }
        case None => {
          println("Critical Error: failed to Wikify the text file: " + rawTextfileName);
          None
        }
      }
    } catch {
      case e: Exception => {
        e.printStackTrace();

        None
      }
    }

  }

  /**
   * Builds and returns the tagged text only; nothing is written here. Each component gives one
   * Entity block with its top disambiguation and its last-level candidates.
   */
  def buildAndSaveOutput(problem: DisambiguationProblem, writeFile: Boolean, outfilename: String) = {
    // writing the disambiguations
    var res = new StringBuilder()
    for (j <- 0 to problem.components.size() - 1) {
      val entity = problem.components.elementAt(j)

      res.append(s"<Entity>\n")
      res.append(s"\t<EntitySurfaceForm>" + entity.surfaceForm.replace('\n', ' ') + "</EntitySurfaceForm>\n")
      res.append("\t<EntityTextStart>" + entity.startOffsetCharsInText + "</EntityTextStart>\n")
      // The end offset is exclusive: start 10 with length 5 prints 15.
      res.append("\t<EntityTextEnd>" + (entity.startOffsetCharsInText + entity.entityLengthChars) + "</EntityTextEnd>\n")

      res.append("\t<LinkerScore>" + entity.linkerScore + "</LinkerScore>\n")

      res.append("\t<TopDisambiguation>\n")

      val title: String = entity.topDisambiguation.normalizedTitleName

      res.append("\t\t<WikiTitle>" + title + "</WikiTitle>\n")
      res.append("\t\t<WikiTitleID>" + entity.topDisambiguation.wikiData.basicTitleInfo.getTitleId + "</WikiTitleID>\n")
      res.append("\t\t<RankerScore>" + entity.topDisambiguation.rankerScore + "</RankerScore>\n")
      // Categories are looked up by the normalized title.
      res.append("\t\t<Attributes>" + ReferenceAssistant.getTitleCategories(title) + "</Attributes>\n")
      res.append("\t</TopDisambiguation>\n")

      res.append("\t\t<DisambiguationCandidates>\n")
      for (i <- 0 to entity.getLastPredictionLevel.size() - 1) {
        val c = entity.getLastPredictionLevel.elementAt(i)
        res.append("\t\t\t<WikiTitle>" + c.normalizedTitleName + "</WikiTitle> <WikiTitleID>" + c.wikiData.basicTitleInfo.getTitleId + "</WikiTitleID> <RankerScore>" + c.rankerScore + "</RankerScore>\n")
      }
      res.append("\t\t</DisambiguationCandidates>\n")
      res.append(s"</Entity>\n")
    }
    res.toString()
  }

  /**
   * Normalizes sf, checks that it occurs in the text, rewrites the text and builds one instance
   * per occurrence. The gold label is "UNKNOWN" without an id manager, "NIL0000" when it has no
   * id, or the id it returns.
   */
  def queriesToReferenceInstances(approxMatchManager: ApproximateSurfaceFormMatcher, fullText: String, queryId: String, docid: String, sf: String, entityType: String, idManager: WikititleTacEntityIdManager): java.util.Vector[ReferenceInstance] = {
    // check if the surface form is simlar to one of the common surface forms:
    val approxSearchKey = ApproximateSurfaceFormMatcher.getAggresiveApproxSearchString(sf);
    var mostLinkableForm = sf;
    var text = fullText

    // A form already in the index is kept as is; only unknown forms with a known key get replaced
    // by the key's most linkable form.
    if (!approxMatchManager.sfToLinkability.contains(sf) && approxSearchKey != null
      && approxMatchManager.approxKeyToMostLinkableSF.contains(approxSearchKey)) {
      mostLinkableForm = approxMatchManager.approxKeyToMostLinkableSF.get(approxSearchKey).get

      if (!mostLinkableForm.equals(sf))
        println(s"Normalizing $sf to $mostLinkableForm")
    }

    // if the surface form is not in the document throw an error:
    if (text.indexOf(sf) == -1)
      // The check uses the original sf, before any rewriting.
      throw new Exception(s"In doc $docid the surface form $sf was not found!!! The query was $queryId")

    // Every occurrence is rewritten, so all instance offsets refer to this rewritten text, not to
    // fullText.
    text = text.replace(sf, mostLinkableForm);

    // without an id manager the gold solution is unknown
    if (idManager == null) buildReferenceProblem(s"UNKNOWN", mostLinkableForm, text, docid, queryId);
    else {
      // check if it's a NIL query
      val entityId = idManager.getEntityId(entityType)

      // A null id marks a NIL query.
      if (entityId == null) {
        // it's NIL. NIL Clustering is not important for us, so we generate a dummy NIL ID
        buildReferenceProblem("NIL0000", mostLinkableForm, text, docid, queryId);
      } else {
        buildReferenceProblem(entityId, mostLinkableForm, text, docid, queryId);
      }
    }
  }

  /**
   * Scans for each occurrence of the form and makes one instance per hit, carrying offset, length,
   * doc id and gold label.
   */
  def buildReferenceProblem(goldSolution: String, mostLinkableSurfaceForm: String, text: String, docid: String, queryId: String) = {
    var problem = new java.util.Vector[ReferenceInstance]()

    println("Building the problem for " + docid);

    var pos = -1
    // Each search starts one past the previous hit, so overlapping hits count too. For "a Foo b
    // Foo" and "Foo", pos becomes 2 and then 8.
    while (text.indexOf(mostLinkableSurfaceForm, pos + 1) != -1) {

      println("\t" + mostLinkableSurfaceForm + " at:" + pos);

      pos = text.indexOf(mostLinkableSurfaceForm, pos + 1)

      var ri = new ReferenceInstance()

      ri.annotations = new java.util.Vector[String]()
      ri.annotations.addElement(goldSolution)
      ri.annotatorIds = new java.util.Vector[String]();
      ri.annotatorIds.addElement("GoldAnnotation");
      ri.assignedEntity = null;
      ri.characterLength = mostLinkableSurfaceForm.length();
      ri.characterOffset = pos;
      ri.chosenAnnotation = goldSolution;
      ri.comments = "";
      ri.rawTextFilename = docid;
      ri.surfaceForm = text.substring(pos, pos + mostLinkableSurfaceForm.length());

      if (!ri.surfaceForm.equalsIgnoreCase(mostLinkableSurfaceForm))
        throw new Exception("Text substring doesn't match the surface form!!!");

      problem.addElement(ri);
    }

    problem
  }

}

/**
 * This class contains methods for dealing with approximate surface form matches
 */
class ApproximateSurfaceFormMatcher(val pathToSurfaceFormsLinkabilityFinalIndex: String) {
  /**
   * Maps each approximate key to the indexed surface form with the highest linkability.
   */
  var approxKeyToMostLinkableSF = Map[String, String]()

  // we consider a threshold of at least 10 mentions for normalizing a string to a linkable form
  var sfToLinkability = Map[String, Double]()
  println("Reading linkable expressions")

  /**
   * Each line is read as tab-separated: surface form, linked count, total count and a type such as
   * REDIRECT or TITLE.
   */
  val source = Source.fromFile(pathToSurfaceFormsLinkabilityFinalIndex)
  for (line <- source.getLines()) {
    try {
      val columns = tokenize(Some(line), "\t").get
      // read linkability score
      var linkability = 0.1
      // Linked 3 of total 12 gives 0.25. A total of 0 leaves the default of 0.1.
      val total = columns.elementAt(2).toDouble
      val linked = columns.elementAt(1).toDouble
      if (total > 0)
        linkability = linked / total

      if (columns.elementAt(3).equals("REDIRECT") || columns.elementAt(3).equals("TITLE"))
        // REDIRECT and TITLE entries get at least 0.5: linked 3 of total 8 with type TITLE gives
        // 0.375, raised to 0.5.
        linkability = math.max(linkability, 0.5)

      // add to map
      // the following if does pruning:

      if (total > 10 || columns.elementAt(3).equals("REDIRECT") || columns.elementAt(3).equals("TITLE")) {
        // A surface form that appears on several lines keeps the value from the last kept line.
        sfToLinkability = sfToLinkability.+(columns.elementAt(0) -> linkability)
      }

    } catch {
      // Lines with fewer than four columns or non-numeric counts are reported and skipped.
      case e: Exception => {
        println("Error processing the line " + line);
      }
    }

  }
  source.close()

  println("DONE - Reading linkable expressions")

  println("Preparing the approximate match data ....");
  // This runs after the whole file is read, so every candidate form is already scored.
  sfToLinkability.foreach { sf =>
    val approxMatch = ApproximateSurfaceFormMatcher.getAggresiveApproxSearchString(sf._1)

    if (approxMatch != null)
    {
      if (approxKeyToMostLinkableSF.contains(approxMatch)) {
        // The comparison is strict, so on equal linkability the form seen first in map iteration
        // order stays.
        if (sfToLinkability(approxKeyToMostLinkableSF(approxMatch)) < sf._2)
          approxKeyToMostLinkableSF = approxKeyToMostLinkableSF.+(approxMatch -> sf._1)
      }
      else
        approxKeyToMostLinkableSF += (approxMatch -> sf._1)
    }
  }

  /**
   * StringTokenizer treats runs of tabs as one separator, so an empty field shifts the later
   * columns left. The result is always a Some.
   */
  def tokenize(s: Some[String], delims: String) = {
    val str = s.get;
    val res = new java.util.Vector[String]();

    var st = new StringTokenizer(str, delims);
    while (st.hasMoreTokens())
      res.add(st.nextToken());

    Option(res);
  }
}

object ApproximateSurfaceFormMatcher {
  // this converts a surface form to the approximate form used to match to the index
  def getAggresiveApproxSearchString(s: String) = {
    // The key lowercases the form, keeps only alphanumerics, and then drops spaces. If the first
    // step gives "new york", the key is "newyork".
    val k1 = ProtobufferBasedWikipediaAccess.retainOnlyAlphaNumericSymbolsAndConvertToLowercase(s);

    if (k1 == null)
      null
    else {
      val k2 = k1.replace(" ", "");
      if (k2 == null) null else k2
    }
  }
}

/**
 * Holds the result of the last getDisambiguationMaxWithThres call.
 */
class WikifierCandidateGenerator {
  var bestDisambiguation: String = null
  var wikiId: Int = -1
  var rankerScore: Double = -1.0
  var linkerScore: Double = -1.0

  /**
   * Among components whose surface form equals expandedQueryForm exactly and whose linker score
   * reaches linkerThres, it picks the top disambiguation with the highest ranker score. The first
   * qualifier is always taken, and ties keep the earlier one.
   */
  def getDisambiguationMaxWithThres(queryId: String, solvedProblem: DisambiguationProblem, queryForm: String, expandedQueryForm: String, linkerThres: Double) = {
    var maxRankerScore: Double = -999.0
    var maxLinkerScore: Double = -999.0
    var bestDisambiguation: String = null
    var wikiId: Int = -1

    // get the highest ranker score among components above the linker threshold
    for(j <- 0 to solvedProblem.components.size()-1)
    {
      val c = solvedProblem.components.elementAt(j)

      if(c.surfaceForm.equals(expandedQueryForm) && c.linkerScore >= linkerThres) // component surface form matches the query surface form
      {
        val top = c.topDisambiguation

        if(bestDisambiguation==null || top.rankerScore > maxRankerScore) // found a highest score
        {
          maxRankerScore = top.rankerScore
          bestDisambiguation = top.normalizedTitleName
          maxLinkerScore = c.linkerScore
          wikiId = top.wikiData.basicTitleInfo.getTitleId
        }
      }
    }

    // The fields are overwritten even when nothing qualifies, which leaves null, -1, -999.0 and
    // -999.0.
    this.bestDisambiguation = bestDisambiguation
    this.wikiId = wikiId
    rankerScore = maxRankerScore
    linkerScore = maxLinkerScore
  }
}

object WikifierCandidateGenerator {
  /**
   * Keyed by query id and never cleared, so a query's candidates are computed once per run even if
   * it is later asked about with different text.
   */
  val candidatesCache = new HashMap[String,Map[String,(DisambiguationCandidate,Double)]]()

  /**
   * A failed wikification stores an empty map, so that query is not retried.
   */
  def prepareCandidateCache(text: String, queryId: String, docid: String, sf: String, entityType: String): Unit = {
    val candidateMap = getCandidatesFromWikifier(text, queryId, docid, sf, entityType).toMap
    candidatesCache += queryId -> candidateMap
  }

  /**
   * Keeps last-level candidates only from components whose approximate key equals sf's, keyed by
   * normalized title with the component's linker score.
   */
  def getCandidatesFromWikifier(text: String, queryId: String, docId: String, sf: String, entityType: String) = {
    import scala.collection.JavaConversions._
    val disambiguationOpt = CustomWikifier.getDisambiguationForSingleQuery(text, queryId, docId, sf, entityType)
    disambiguationOpt match {
      case Some(disambiguation) => {
        (for {
          component <- disambiguation.components
          // the query's mentions carry the linkable form sf was normalized to, which has sf's approximate key
          if ApproximateSurfaceFormMatcher.getAggresiveApproxSearchString(component.surfaceForm).equals(ApproximateSurfaceFormMatcher.getAggresiveApproxSearchString(sf))
          cand <- component.getLastPredictionLevel
        } yield {
          // If two components offer the same title, the later one's entry wins in the map.
          cand.normalizedTitleName -> (cand, component.linkerScore)
        }).toMap
      }
      // The empty list still converts with toMap in prepareCandidateCache.
      case None => List()
    }
  }

  /**
   * Returns (ranker score, linker score) for galagoCand, filling the cache on first use of the
   * query id.
   */
  def getScores(text: String, queryId: String, docId: String, sf: String, entityType: String, galagoCand: String) = {
    if(!candidatesCache.contains(queryId))
      prepareCandidateCache(text, queryId, docId, sf, entityType)
    val candidateMap: Map[String, (DisambiguationCandidate, Double)] = candidatesCache(queryId)

    // A title missing from the candidates gives (0.0, -1.0).
    if(candidateMap.contains(galagoCand)) {
      val candidate: (DisambiguationCandidate, Double) = candidateMap(galagoCand)
      (candidate._1.rankerScore, candidate._2)
    } else {
      (0.0, -1.0)
    }
  }
}
