package cc.dornetix.user.dietz.tacco.entitylinking.corefel.coref

import java.util.UUID

import cc.factorie._
import cc.factorie.app.nlp.coref._
import cc.factorie.db.mongo.{LazyCubbieConverter, MongoCubbieCollection}
import cc.factorie.example.{BagOfWordsCubbie, BagOfWordsVariable, SparseBagOfWords}
import com.mongodb.Mongo

import scala.collection.mutable

/* Hierarchical coreference over textual mentions.
   Entities carry a name (String), context words (Bag-of-Words), knowledge base candidates and a chosen knowledge base entry.
*/
object TextMentionCoref
{

  // Different possible attributes
  class Name(val entity:Entity, s:String) extends StringVariable(s) with EntityAttr

  class Bow(val entity:Entity, topicBag:Map[String, Double] = null) extends BagOfWordsVariable(Seq(), topicBag) with EntityAttr

  class KbCandidates (val entity:Entity, candidates:Map[String, Double] = null) extends BagOfWordsVariable(Seq(), candidates) with EntityAttr

  class KbEntry(val entity:Entity, kbEntryId:String) extends StringVariable(kbEntryId) with EntityAttr

  class MentionType(val entity:Entity, mentionType:String)  extends StringVariable(mentionType)with EntityAttr

  class MentionId(val entity:Entity, id:String)  extends StringVariable(id) with EntityAttr

  def checkMentions(mentions:Iterable[MyEntity], message:String = "CheckMentions"): Unit ={
   mentions foreach (e => {
     // Scala's assert takes the message by name, so the text, which lists at most 5 mentions, is
     // only built when the check fails.
     assert(!e.bow.value.asHashMap.isEmpty,
       {
         val coreMessage = message + ". empty bow: " + e.shortPrint +"\nAll Mentions:\n"
         val otherMessages = mentions.take(5).map(e => e.shortPrint).mkString("\n")
         (coreMessage + otherMessages)
       })})
  }

  class MyEntity(isMention: Boolean = false) extends HierEntity(isMention)
  {
    // We create a setter for a new ID string.
    var _id = UUID.randomUUID().toString +""

    override def id = _id

    // Some handy shortcuts.
    def string = name.value
    def name = attr[Name]
    def bow = attr[Bow]
    def candidates = attr[KbCandidates]
    def kbEntry = attr[KbEntry]
    def mentionType = attr[MentionType]
    def mentionId = attr[MentionId]

    // Flat list of this entity and all its descendants (preorder)
    def subtree:Stream[MyEntity] = Stream(this) append childEntitiesIterator.flatMap(e => e.asInstanceOf[MyEntity].subtree)

    def fullPrint:String =
    {
      "createEntity(name=\"" + name.value + "\", kbEntry=\"" + kbEntry.value +
      "\", candidates=" + m2sFull(candidates.value.asHashMap.toMap) +
      ", bow=" + m2sFull(bow.value.asHashMap.toMap) + ")"
    }

    def shortPrint:String =
    {
      "name=\"" + name.value + "\", kbEntry=\"" + kbEntry.value +
        "\", candidates=" + m2sShort(candidates.value.asHashMap.toMap) +
        ", bow.isEmpty?" + bow.value.asHashMap.isEmpty
    }

    override def toString: String = shortPrint

    // Renders a bag as a Seq literal, repeating each quoted word by its count.
    private def m2sFull(map:Map[String, Double]):String = map.flatMap{case(word, count)=> Seq.fill(count.toInt)("\"" + word + "\"")}.mkString("Seq(", ", ", ")")

    private def m2sShort(map:Map[String, Double]):String = map.flatMap{case(word, count)=> Seq.fill(count.toInt)("\"" + word + "\"")}.mkString("Seq(", ", ", ")")

    // I use "+=" to add attributes to an entity.
    attr += new Name(this, "DEFAULT")
    attr += new Bow(this)
    attr += new KbCandidates(this)
    // "NIL" marks no chosen knowledge base entry, matching voteKbEntry on an empty candidate set.
    attr += new KbEntry(this, "NIL")
    attr += new MentionType(this, "")
    attr += new MentionId(this, "")
  }

  def clearBagOfWords(bowVar:BagOfWordsVariable)(implicit dl:DiffList): Unit ={
    // Removing a snapshot of the current contents empties the variable, and the removal is
    // recorded in dl.
    val copy = new SparseBagOfWords(initialBag = bowVar.value.asHashMap.toMap)
    bowVar.remove(copy)(dl)
  }

  /* Overwrites the bow value with the union of child values. */
  def setUnion(bowVar:BagOfWordsVariable, chValues:Iterable[cc.factorie.example.BagOfWords])(implicit dl:DiffList): Unit =
  {
    clearBagOfWords(bowVar)(dl)
    chValues foreach (chBow => bowVar.add(chBow)(dl))
  }

  /* Continues to intersect the bow with the intersection of child values. */
  def continueIntersect(bowVar:BagOfWordsVariable, addedChValues:Iterable[cc.factorie.example.BagOfWords])(implicit dl:DiffList): Unit =
  {
    val oldVals = bowVar.value.asHashMap.keySet
    val chKeys = addedChValues map (bow => bow.asHashMap.keySet)
    // Folding from the current keys means that with no added children newKeys equals oldVals and
    // nothing is removed.
    val newKeys = chKeys.fold(oldVals)(_.intersect(_))
    val diffKeys = oldVals -- newKeys
    // Only keys missing from the new intersection are removed, so surviving keys keep their
    // weights. Example: old keys {a,b,c} and one added child with {b,c,d} give newKeys {b,c} and
    // diffKeys {a}.
    bowVar.remove(new SparseBagOfWords(diffKeys))
  }

  /* Overwrites the bow value with the intersection of child values. */
  def setIntersect(bowVar:BagOfWordsVariable, chValues:Iterable[cc.factorie.example.BagOfWords])(implicit dl:DiffList): Unit =
  {
    // splitAt 1 isolates the first child as the seed of the intersection. An empty chValues fails
    // the assert.
    val (headCh, tailChs) = chValues splitAt 1
    assert(headCh.size == 1)
    clearBagOfWords(bowVar)(dl)
    var keys = headCh.head.asHashMap.keySet
    tailChs foreach (chBow => keys = keys.intersect(chBow.asHashMap.keySet))
    bowVar.add(new SparseBagOfWords(keys))(dl)
  }

  object DummyVar extends StringVariable("not to be unrolled")

  case class TreeDiff(mergeType:String, left:Entity, right:Entity) extends Diff
  {
    /**
     * Undo and redo do nothing. The diff only records the merge type and the two entities, against
     * a placeholder variable.
     */
    def undo = {}
    def variable = DummyVar
    def redo = {}
  }

  /*  A hierarchical coreference model over name edit distance, bag-of-words similarity and candidate overlap. */
  class SimpleHierModel extends TemplateModel(
    // Compatibility of name strings
    new ChildParentTemplateWithStatistics[Name] {
      def score(s:Stat) = {
        val childName = s._2
        val parentName = s._3
        // Identical names score 0 and each edit costs 1, so "Jon" against "John" scores -1.
        -childName.editDistance(parentName).toDouble
      }
    },
    // Compatibility of contexts
    new ChildParentTemplateWithStatistics[Bow] {
      def score(s:Stat) = s._2 cosineSimilarity s._3
    },
    // Candidate set have a non-empty intersection
    new ChildParentTemplateWithStatistics[KbCandidates] {
      def score(s:Stat) = {
        val childCands = s._2
        val parentCands = s._3
        // A parent with no candidate shared by the child scores -1000, so merges across disjoint
        // candidate sets are all but ruled out. An empty parent set always takes the penalty.
        if(parentCands.asHashMap.keySet.exists(childCands.contains(_)))
          1.0
        else
          -1000.0
      }
    },
    // Structural priors for split and merges

    new StructuralPriorsTemplate(8,0.25)
  )

  class MyEntityCubbie(entity: MyEntity = null) extends HierEntityCubbie {
    // This line is a hack to handle the case where a null entity is passed to the cubbie
    // We take the reference to mutate and change the value inside from null to the real object
    protected var _entity = entity // The variable `entity` (from the constructor) is not a `val` nor a `var`, this is a hack to turn it into a `var`
    // Listed below are simple slots to save fields from MyEntity
    val name = new StringSlot("name")
    val bow = new CubbieSlot("bow", ()=>new BagOfWordsCubbie())
    val kbEntry = new StringSlot("kbEntry")
    val candidates = new CubbieSlot("candidates", ()=>new BagOfWordsCubbie())

    // Here we tell the cubbie how to get the children of the current Entry
    val children = new InverseSlot("children", (a: MyEntityCubbie) => a.entityRef)

    val mentionType = new StringSlot("mentionType")
    val mentionId = new StringSlot("mentionId")
    // We populate the Cubbie slots if we were initialized with an MyEntity
    if(entity != null) {
      storeEntity(entity)
    }
    def fetchMyEntity = fetchEntity(null).asInstanceOf[MyEntity]

    // You should over-ride these two methods to construct your type of entity
    // In this case when ever we need a generic Entity we will create a MyEntity
    // And instead of a generic EntityCubbie we will save into a MyEntityCubbie
    override def newEntity: Entity = new MyEntity()

    /**
     * Uses the null-default constructor, so no slots are filled until a store or fetch.
     */
    override def newEntityCubbie:EntityCubbie = new MyEntityCubbie()

    // Here we load the fields that were stored in this cubbie into the entity.
    // This method is called from fetch entity, and expects a non-null entity. The default implementation calls newEntity
    override def finishFetchEntity(e:Entity): Unit = {
      super.finishFetchEntity(e)
      // A null DiffList means loading records no undoable changes.
      e.attr[Name].set(name.value)(null)
      // This adds onto the bag. A new MyEntity starts with an empty one, so the result equals what
      // was stored.
      e.attr[Bow] ++= bow.value.fetch()
      e.attr[KbEntry].set(kbEntry.value)(null)
      e.attr[KbCandidates] ++= candidates.value.fetch()
      e.attr[MentionType].set(mentionType.value)(null)
      e.attr[MentionId].set(mentionId.value)(null)
      // Sets _entity so getEntity returns the fetched entity. load depends on this.
      _entity = e.asInstanceOf[MyEntity]
    }

    // Here we store into the slots the values from entity
    // We are overriding the finishStoreEntity so we also call super method
    // We also set the id of the cubbie to the entity's id.
    override def finishStoreEntity(e:Entity): Unit = {
      super.finishStoreEntity(e)
      name := e.attr[Name].value
      bow := new BagOfWordsCubbie().store(e.attr[Bow].value)
      kbEntry := e.attr[KbEntry].value
      candidates := new BagOfWordsCubbie().store(e.attr[KbCandidates].value)
      mentionType := e.attr[MentionType].value
      mentionId := e.attr[MentionId].value
      // The cubbie's id becomes the entity's UUID, so stored documents keep entity identity.
      id = e.id
    }

    // This returns the tracked object. When the cubbie is created its reference is initialized with the constructor argument (e.g. new MyEntityCubbie(obj) )
    def getEntity: MyEntity = _entity
  }

  class EntityDatabase(
    mongoServer:String = "localhost",
    mongoPort:Int = 27017,
    mongoDBName:String = "hier-demo")
  {
    protected val mongoConn = new Mongo(mongoServer, mongoPort)
    protected val mongoDB = mongoConn.getDB(mongoDBName)
    protected val coll = mongoDB.getCollection("people")
    // Stores both the Mongo connection and collection,
    // converts the return type of the collection methods to MyEntityCubbie,
    // and provides the method factory to construct new cubbies
    protected val entities = new MongoCubbieCollection(coll,
      () => new MyEntityCubbie, (a:MyEntityCubbie) => Seq(Seq(a.entityRef))) with LazyCubbieConverter[MyEntityCubbie]

    /**
     * Removes every stored entity in the collection.
     */
    def drop: Unit = coll.drop()

    /**
     * Releases the Mongo connection and its pool.
     */
    def close(): Unit = mongoConn.close()

    def store(corefMentions:Seq[MyEntity]): Unit =
    {
      corefMentions.foreach(entity => {
        entities += new MyEntityCubbie(entity)
      })
    }

    def load = {
      // fetchMyEntity fills _entity as a side effect, and getEntity then returns it.
      val result = entities.map(cubbie => {cubbie.fetchMyEntity; cubbie.getEntity}).toSeq
      println("entities size: " + entities.size)
      println("result size: " + result.size)
      result
    }
  }

  class MyEntitySampler(model:TemplateModel)
    extends HierCorefSampler[MyEntity](model) {

    // Change this method to match your type
    def newEntity = new MyEntity

    override def preProcessHook(context:Null) = {
      checkMentions(entities, "preProcessHook")
      super.preProcessHook(null)
    }

    override def postProcessHook(context:Null, difflist:DiffList) {
      super.postProcessHook(null, difflist)
      checkMentions(entities, "postProcessHook")
    }

    // Checks that every initial mention has a non-empty bag of words
    override def setEntities(ents:Iterable[MyEntity]): Unit = {
      super.setEntities(ents)
      checkMentions(ents, "Init")
    }

    override def mergeUp(left:MyEntity, right:MyEntity)(implicit dl:DiffList): MyEntity = {
      // Old parents must be read before super.mergeUp re-links the entities, or they could no
      // longer be reached.
      val oldRightParent = right.parentEntity
      val oldLeftParent = left.parentEntity

      val newParent = super.mergeUp(left, right)

      // Fix attributes only of parents, leaving parents children consistent
      if(oldRightParent != null)
        // The old parent has lost right, so right is passed as a removed child.
        sampleSmartAttributes(oldRightParent, Set(), Set(right))
      if(oldLeftParent != null)
        sampleSmartAttributes(oldLeftParent, Set(), Set(left))

      // Fix attributes of new parent and the merged items
      sampleSmartAttributes(newParent, Set(left, right), Set())

      newParent
    }

    override def splitRight(left:MyEntity, right:MyEntity)(implicit dl:DiffList): Unit = {
      val oldRightParent = right.parentEntity

      super.splitRight(left, right)

      // Fix attributes only of parents; leaving parent children consistent
      if(oldRightParent != null)
        sampleSmartAttributes(oldRightParent, Set(), Set(right))
    }

    override def mergeLeft(left:MyEntity, right:MyEntity)(implicit dl:DiffList): Unit = {
      val oldRightParent = right.parentEntity

      // right leaves its old parent and becomes a child of left. Both trees are refreshed
      // afterwards.
      super.mergeLeft(left, right)

      // Fix attributes only of parents; leaving parent children consistent
      if(oldRightParent != null)
        sampleSmartAttributes(oldRightParent, Set(), Set(right))

      // Fix attributes of graft
      sampleSmartAttributes(left, Set(right), Set())
    }

    object AttributeUpdate
    {
      def updateName(entity:Entity)(implicit dl:DiffList): Unit =
      {
        // The name is copied from a child picked at random. The guard in the caller ensures there
        // is at least one child.
        val repr = entity.childEntities.sampleUniformly
        entity.attr[Name].set(repr.attr[Name].value)
      }

      def forceBow(entity:Entity)(implicit dl:DiffList): Unit =
      {
        val bowVar = entity.attr[Bow]
        val chBowValues = entity.childEntities map (_.attr[Bow].value)
        assert(!entity.isObserved, "sampleAttribute entity observed")
        assert(entity.childEntitiesSize > 0, "sampleAttribute entity without children")
        setUnion(bowVar, chBowValues)
      }

      def updateBow(entity:Entity, addedChildren:Set[Entity], removedChildren:Set[Entity])(implicit dl:DiffList): Unit =
      {
        val bowVar = entity.attr[Bow]
        // The bag is kept up to date by adding the bags of new children and subtracting those of
        // children that left, without reading the other children.
        addedChildren foreach (ch => bowVar.add(ch.attr[Bow].value))
        removedChildren foreach (ch => bowVar.remove(ch.attr[Bow].value))
      }

      def forceCandidates(entity:Entity)(implicit dl:DiffList): Unit =
      {
        val candVar = entity.attr[KbCandidates]
        val chCandValues = entity.childEntities map (_.attr[KbCandidates].value)
        setIntersect(candVar, chCandValues)
      }

      def updateCandidates(entity:Entity, addedChildren:Set[Entity], removedChildren:Set[Entity])(implicit dl:DiffList): Unit =
      {
        val candVar = entity.attr[KbCandidates]
        // The incremental path only narrows the set. Removing a child can widen the true
        // intersection, so that case, and an empty set, fall back to a full recompute.
        if( !candVar.value.asHashMap.isEmpty && removedChildren.isEmpty){
          val intersectKeys = addedChildren map (ch => ch.attr[KbCandidates].value)
          continueIntersect(candVar, intersectKeys)
        } else forceCandidates(entity)
      }

      def voteKbEntry(entity:Entity)(implicit dl:DiffList): Unit =
      {
        val candVar = entity.attr[KbCandidates]
        // An empty candidate set gives "NIL", the same value a new MyEntity starts with.
        if(candVar.isEmpty)
          entity.attr[KbEntry].set("NIL")
        else{
          // Candidates are drawn with probability proportional to their weight.
          val cand = candVar.sampleProportionally(_._2)
          entity.attr[KbEntry].set(cand._1)}
      }
    }

    /* Updates all attributes of a parent (name, bow, ...) based on added and removed children. */
    def sampleSmartAttributes(entity:Entity, addedChildren:Set[Entity], removedChildren:Set[Entity])(implicit dl:DiffList): Unit =
    {
      import AttributeUpdate._
      // Leaves and childless entities keep their own attributes, since nothing is derived from
      // children.
      if (!entity.isLeaf && !entity.childEntities.isEmpty) {
        updateName(entity)
        updateBow(entity, addedChildren, removedChildren)
        updateCandidates(entity, addedChildren, removedChildren)
        voteKbEntry(entity)

        entity.attr[Dirty].reset
        // An empty bag is only reported here. The assertions in checkMentions cover mentions only.
        if(entity.attr[Bow].value.asHashMap.keySet.isEmpty)
          System.err.println("Reaching empty bow for " + entity)
        // Mark parent as dirty
        if (entity.parentEntity ne null)
          // The parent's attributes come from this entity, so it is flagged for its own refresh.
          entity.parentEntity.attr[Dirty] ++
      }
    }

    /* Forces update of all attributes of a parent (name, bow, ...). Used for initialization and debugging. */
    def sampleForceAttributes(entity:Entity)(implicit dl:DiffList): Unit =
    {
      import AttributeUpdate._
      if (!entity.isLeaf && !entity.childEntities.isEmpty) {
        updateName(entity)
        forceBow(entity)
        forceCandidates(entity)
        voteKbEntry(entity)

        entity.attr[Dirty].reset
        if(entity.attr[Bow].value.asHashMap.keySet.isEmpty)
          System.err.println("Reaching empty bow for " + entity)
        if (entity.parentEntity ne null)
          entity.parentEntity.attr[Dirty] ++
      }
    }

    /**
     * Full recomputation is used here, not the incremental sampleSmartAttributes.
     */
    def sampleAttributes(entity:MyEntity)(implicit d:DiffList): Unit = {
      sampleForceAttributes(entity)
    }
  }

  /* Prints a set of hierarchical entities. */
  def printEntities(entities:Seq[Entity]): Unit =
  {
    var count = 0
    // Only connected roots are printed. Each root prints its whole subtree.
    entities.filter(e => e.isRoot && e.isConnected) foreach(e =>{
      println(entityString(e))
      count = count + 1
    })
    println("Printed " + count + " entities.")
  }

  def entityString(e:Entity):String =
  {
    if(e eq null) return "null"
    val result = new StringBuffer
    entityString(e, result)
    result.toString
  }

  protected def entityString(e:Entity, result:StringBuffer, depth:Int = 0): Unit =
  {
    // Three spaces per level of depth.
    for (i <- 0 until depth) result.append("   ") // indent
    val entityRepresentation = e.attr[Name].value + "/" + e.attr[KbEntry].value
    if (e.isRoot) result.append("EntityRoot[" + entityRepresentation + "]")
    else if (e.isObserved) result.append("Mention[" + entityRepresentation + "]")
    else {
      result.append("SubEntity[" + entityRepresentation + "]")
      if (e.childEntitiesSize == 0)
        // A sub-entity should always have children, so a childless one is flagged in the output.
        result.append("-SUBENTITY ERROR")
    }
    result.append("{" + bagToString(e.attr[Bow].value) + "}")
    result.append("{" + bagToString(e.attr[KbCandidates].value) + "}")
    result.append("\n")
    e.childEntitiesIterator.foreach(child => entityString(child, result, depth + 1))
  }

  // Formats the k strongest words and their weights
  def bagToString(bag: cc.factorie.example.BagOfWords, k: Int = 8):String =
  {
    val map = new mutable.HashMap[String, Double]
    // Null entries are skipped so they don't reach the map.
    bag.iterator.filter(_ != null).foreach{case(w, c)=> map+=(w->c)}
    topk(map, k)
  }

  def topk(bag: mutable.HashMap[String, Double], k: Int = 18): String =
  {
    val result = new StringBuffer
    // Ascending sort then reverse gives the highest weights first, keeping at most k.
    val sorted = bag.toList.sortBy(e => e._2).reverse.take(k)
    for (i <- 0 until sorted.length) {
      result.append(sorted(i)._1 + " -> " + sorted(i)._2)
      if(i < sorted.length - 1){
        result.append(", ")
      }
    }
    result.toString
  }
}
