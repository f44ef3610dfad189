/*
 * Stores up to five captured values and, when invoked with one more argument, forwards them to one
 * of six static settings, search, subtitle or series routines chosen by kind. Field roles differ
 * per kind, so each branch casts the fields to that routine's parameter types. The generic
 * constructor must therefore be given values that match the kind it names.
 */
package unnamed;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.opensubtitles.OpenSubtitlesDialogs;
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.recherche.BaseRecherche;
import com.quavolix.app.recherche.LectureGuide;
import com.quavolix.app.series.SeriesSynchronizer;
import com.quavolix.app.ui.settings.GuideTelephoneKt;
import com.quavolix.app.ui.settings.LignesActionsKt;
import com.quavolix.app.ui.settings.LignesCourtesKt;
import com.quavolix.app.ui.settings.SettingsPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class DialogCallback implements Function1 {

   /**
    * Values 0 to 4 each pick their own routine; every other value falls through to the series
    * rewrite.
    */
   public final byte kind;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Serializable fourth;
   public final Object fifth;


   public DialogCallback(Object first, Object second, Object third, Serializable fourth, Object fifth, byte kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
      this.fifth = fifth;
   }

   /**
    * Fixes kind 2 and places each value in the slot that branch reads; the holder goes in fourth,
    * which requires ContextHolder to be Serializable.
    */
   public DialogCallback(SettingsPage page, ContextHolder holder, String firstText, String secondText, Function0 action) {
      this.kind = 2;
      this.first = page;
      this.fourth = holder;
      this.second = firstText;
      this.third = secondText;
      this.fifth = action;
   }

   /**
    * Fixes kind 3; the label goes in second and the items list in third, matching the colour-row
    * branch.
    */
   public DialogCallback(SettingsPage page, ContextHolder holder, ArrayList items, View view, TextView label) {
      this.kind = 3;
      this.first = page;
      this.fourth = holder;
      this.third = items;
      this.fifth = view;
      this.second = label;
   }

   @Override
   public final Object invoke(Object arg) {
      byte kind = this.kind;
      Object fifth = this.fifth;
      Serializable fourth = this.fourth;
      Object third = this.third;
      Object second = this.second;
      Object first = this.first;
      // Casts happen only here, so a field or argument of the wrong type surfaces as a
      // ClassCastException at invoke time, not at construction.
      switch(kind) {
      case 0:
         return GuideTelephoneKt.enregistrerFormulaire((SettingsPage)first, (TextView)second, (EpgManager)third, (ContextHolder)fourth, (ConnectionProfile)fifth, (Map)arg);
      case 1:
         return LectureGuide.acceptLigne((LigneSource)first, (List)second, (ArrayList)third, (LigneSource)fourth, (Function1)fifth, (BaseRecherche.Ligne)arg);
      case 2:
         return LignesActionsKt.actionsRowKey((SettingsPage)first, (ContextHolder)fourth, (String)second, (String)third, (Function0)fifth, (Integer)arg);
      case 3:
         return LignesCourtesKt.colorRowKey((SettingsPage)first, (ContextHolder)fourth, (ArrayList)third, (View)fifth, (TextView)second, (Integer)arg);
      case 4:
         return OpenSubtitlesDialogs.fillKeyAndSave((EditText)first, (OpenSubtitlesSettings)second, (Activity)third, (ContextHolder)fourth, (Function0)fifth, (Map)arg);
      // In this branch the argument is an SQLiteDatabase rather than a row index or a map.
      default:
         return SeriesSynchronizer.rewriteEpisodesAndSeasons((String)first, (String)second, (LinkedHashMap)third, (ArrayList)fourth, (SeriesSynchronizer)fifth, (SQLiteDatabase)arg);
      }
   }
}
