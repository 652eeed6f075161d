/*
 * Progress indicator printing one asterisk for every eleven calls to print10th.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

public class Util {
  private int printcount = 0;


  public void print10th(String msg) {
    if (printcount < 10) printcount++;
    else {
      System.out.print("*");
      printcount = 0;
    }
  }
  
}
