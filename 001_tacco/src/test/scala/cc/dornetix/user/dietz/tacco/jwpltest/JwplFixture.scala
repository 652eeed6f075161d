package cc.dornetix.user.dietz.tacco.jwpltest

import java.io.ByteArrayOutputStream
import java.sql.DriverManager
import scala.io.Source

/** Loads the JWPL fixture (jwpl.sql) into the MariaDB database jwpl that the code names. */
object JwplFixture {
  lazy val load: Unit = {
    val sql = Source.fromInputStream(getClass.getResourceAsStream("/jwpl.sql"), "UTF-8").mkString
    val conn = DriverManager.getConnection("jdbc:mysql://localhost/jwpl?useSSL=false&characterEncoding=UTF-8", "root", "DB_PASSWORD")
    try for (stmt <- sql.split(";\\s*\n").map(_.replaceAll("(?m)^--.*$", "").trim) if stmt.nonEmpty)
      conn.createStatement().execute(stmt)
    finally conn.close()
  }

  /** Runs body after loading the fixture and returns what it printed. */
  def printed(body: => Unit): String = {
    load
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(body)
    out.toString("UTF-8")
  }
}
