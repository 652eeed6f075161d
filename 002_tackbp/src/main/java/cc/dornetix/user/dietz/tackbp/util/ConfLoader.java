package cc.dornetix.user.dietz.tackbp.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the settings: the file tac.properties that ships on the class path, then, when the system
 * property tac.conf names a file, that file's keys over it.
 */
public class ConfLoader {

  public static final String CONF_PROPERTY = "tac.conf";
  public static final String DEFAULT_RESOURCE = "/tac.properties";

  public static Properties readProps() {
    Properties props = new Properties();
    try (InputStream in = ConfLoader.class.getResourceAsStream(DEFAULT_RESOURCE)) {
      if (in != null) {
        props.load(in);
      }
      String file = System.getProperty(CONF_PROPERTY);
      if (file != null) {
        try (InputStream fin = new FileInputStream(file)) {
          props.load(fin);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("Cannot read the settings: " + e.getMessage(), e);
    }
    return props;
  }
}
