package cc.dornetix.user.dietz.tacco.wikifier

import cc.dornetix.user.dietz.tacco.TacTestData.write
import cc.dornetix.user.dietz.tacco.util.ConfInfo

/**
 * The wikifier's config, titles (those of the Galago test KB and others) and an empty linkability
 * file, at the paths of test.properties; written before CustomWikifier loads its config.
 */
object WikifierTestData {
  lazy val load: Unit = {
    write(ConfInfo.absolutePathToWikifierConfigFile, "wikipediaTitles=target/wikifier/titles.tsv\n")
    write("target/wikifier/titles.tsv", "3356\tBill_Clinton\n5043192\tHillary_Rodham_Clinton\n" +
      "18931\tAmerican_Broadcasting_Company\n100\tClinton,_Iowa\n101\tClinton_County,_New_York\n102\tClinton_Foundation\n103\tParis\n")
    write(ConfInfo.pathToFinalLinkabilityFile, "")
  }
}
