/*
 * Measures elapsed time that leaves out paused spans, and keeps named timers and integer counters
 * in maps that create a missing entry on first lookup. On resume, a timer moves its start time
 * forward by the length of the break, so elapsed time is always the current time (or the break
 * start) minus the start. The two sets print their entries as text, one per line.
 */
package cc.dornetix.user.dietz.tacco

import java.util.Date
import java.text.SimpleDateFormat
import collection.mutable.HashMap
import java.util.TimeZone

object PausableTimer {
  def runningForHumanFormat(elapsed: Long): String = {
    val format: SimpleDateFormat = new SimpleDateFormat("HH : mm : ss . S")
    // GMT keeps the local offset out of the formatted duration, e.g. 3723000 ms gives "01 : 02 :
    // 03 . 0"; HH wraps after 24 hours.
    format.setTimeZone(TimeZone.getTimeZone("GMT"))
    format.format(new Date(elapsed))
  }
}

trait PausableTimer {
  var startedAtTime: Option[Long] = None
  var breakStart: Option[Long] = None
  val DEBUG = false
  var debugname = ""
  def isRunning: Boolean = breakStart.isEmpty && startedAtTime.isDefined

  // pause the timer
  def break(): Unit = synchronized {
    if (breakStart == None) {
      if (DEBUG) println(debugname + ": taking a break at " + new Date)
      breakStart = Some(System.currentTimeMillis)
    }
  }

  // resume after break
  def continue(): Unit = synchronized {
    // Calling continue on a timer that was never started starts it, and the break branch below is
    // then skipped.
    startIfNotYetStarted
    if (breakStart != None) {
      if (DEBUG) println(debugname + ": continuing from break " + new Date)
      val breakDuration = System.currentTimeMillis - breakStart.get
      // Example: start 1000, break from 5000 to 8000 moves the start to 4000, so at 10000
      // runningFor returns 6000.
      startedAtTime = Some(startedAtTime.get + breakDuration)
      breakStart = None
    }
  }

  // start timer
  def start(): Unit = {
    if (DEBUG) println(debugname + ": starting at " + new Date)
    startedAtTime = Some(System.currentTimeMillis)
    breakStart = None
  }

  // start timer unless it is already started
  def startIfNotYetStarted(): Unit = {
    if (startedAtTime == None) start
  }

  // end timer
  def end(): Unit = {
    if (DEBUG) println(debugname + ": ending at " + new Date)
    startedAtTime = None
  }

  // restart timer
  def reset(): Unit = {
    if (DEBUG) println(debugname + ": resetting at " + new Date)
    end
    start
  }

  // elapsed milliseconds, not counting breaks
  def runningFor: Long = synchronized {
    val runningFor = if (startedAtTime == None) 0
    else if (breakStart == None) System.currentTimeMillis - startedAtTime.get
    else breakStart.get - startedAtTime.get
    if (DEBUG) println(debugname + ": running For " + runningFor)
    runningFor
  }

  def runningForHuman: String = PausableTimer.runningForHumanFormat(runningFor)
}

class TimerSet extends HashMap[String, PausableTimer] {
  override def apply(key: String) = {
    // Looking up an unknown key creates and stores a new timer rather than throwing.
    if (!this.contains(key))
      this += key -> newTimer(key)
    super.apply(key)
  }
  def newTimer(name: String): PausableTimer = {
    val timer = new PausableTimer {}
    timer.debugname = name
    timer
  }
  def printTimerInfo(keyorder: Iterable[String] = this.keys): String = {
    keyorder.map(key => this (key).runningForHuman + "\t" + key).mkString("TimerInfo\n", "\n", "")
  }

}

class CounterSet extends HashMap[String, Int] {
  override def apply(key: String) = {
    if (!this .contains(key)) this += key -> newCounter(key)
    super.apply(key)
  }
  def newCounter(name: String) = 0
  def inc(name: String) {
    // A missing name reads as 0 through apply, so the first inc stores 1.
    this(name) = this(name) + 1
  }
  def printCounterInfo(keyorder: Iterable[String] = this.keys): String = {
    keyorder.map(key => this (key) + "\t" + key).mkString("CounterInfo\n", "\n", "")
  }
}

object GlobalTimers extends TimerSet
object GlobalCounters extends CounterSet
