/*
 * Adapts SettingsPage.ignoreQuadEvent to a four-argument function by casting the arguments to a
 * Long and three Strings; a wrong type throws ClassCastException.
 */
package unnamed;

import com.quavolix.app.ui.settings.SettingsPage;

public final class SettingsSaver implements QuadFunction {
   @Override
   public final Object invoke(Object first, Object second, Object third, Object fourth) {
      Long id = (Long)first;
      String secondText = (String)second;
      String thirdText = (String)third;
      String fourthText = (String)fourth;
      return SettingsPage.ignoreQuadEvent(id, secondText, thirdText, fourthText);
   }
}
