/*
 * Builds an expandable list of the doses still due today and not yet marked taken, for the person
 * whose id arrives as the "_id" intent extra, grouped by time of day. fillList loads the person
 * and then calls fillLists once per daytime in the fixed order morning, noon, evening, night. Each
 * call appends a group and its children only when that daytime has at least one pending dose, so
 * the two lists stay index-aligned for TodayDrugListAdapter. onCreate and onResume both rebuild
 * the list before choosing the empty-list text, which reads the person fillList has just loaded.
 */
package at.zallelia.plustime;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.TakingTime;
import at.zallelia.plustime.model.util.DaytimeUtil.Daytime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows all drugs that have not been taken yet.
 */
public class DayOverviewUnconfirmedActivity extends ExpandableListActivity {

   private static final String TAG = DayOverviewUnconfirmedActivity.class.getSimpleName();
   private static final boolean D = false;

   private static final String DAYTIME_NAME = "daytimeName";

   private ExpandableListAdapter mAdapter;
   
   private Person person;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (D) Log.d(TAG, "onCreate");

      setContentView(R.layout.today_overview_list);
      
      TextView tvCurDate = (TextView) findViewById(R.id.cur_date);
      
      tvCurDate.setText(MainActivity.DATE_FORMAT_FULL.format(new Date()));

      fillList();
      // Must run after fillList, because it reads the person field that fillList assigns; before
      // that the field is still null.
      checkEmptyText();
      
      Log.d(TAG, "onCreate finished");
   }

   private void checkEmptyText() {
      TextView tvEmpty = (TextView) findViewById(android.R.id.empty);
      // A person with no doses at all gets the "not configured" message, while a person whose
      // doses are all filtered out as taken or not due gets the other message.
      if (person.doses.isEmpty()) {
         tvEmpty.setText(R.string.do_no_drugs_configured);
      } else {
         tvEmpty.setText(R.string.do_no_drugs);
      }
   }

   void fillList() {
      if (D) Log.d(TAG, "fillList");

      // When the extra is missing, -1 is passed on to loadPerson unchanged.
      long id = this.getIntent().getLongExtra("_id", -1);
      person = Person.loadPerson(id, this);
      List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
      List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();

      fillLists(groupData, childData, Daytime.MORNING, person);
      fillLists(groupData, childData, Daytime.NOON, person);
      fillLists(groupData, childData, Daytime.EVENING, person);
      fillLists(groupData, childData, Daytime.NIGHT, person);

      // Group rows bind DAYTIME_NAME to daytime_label and child rows bind "drug_name" to med_name;
      // the other keys put into each child map are left for the adapter to read.
      mAdapter = new TodayDrugListAdapter(this, groupData,
            R.layout.today_overview_groupitem, new String[] {
            DAYTIME_NAME
      }, new int[] {
         R.id.daytime_label
            }, childData, R.layout.day_overview_listitem, new String[] {
               "drug_name"
         }, new int[] {
               R.id.med_name
         });
      setListAdapter(mAdapter);
   }

   private void fillLists(List<Map<String, String>> groupData, List<List<Map<String, Object>>> childData,
         Daytime daytime, Person person) {
      // The morning label is the default, so MORNING needs no case in the switch and any daytime
      // without a case falls back to it.
      String daytimeLabel = getString(R.string.reminder_morning);
      
      switch (daytime) {
         case NOON : 
            daytimeLabel = getString(R.string.reminder_noon);
            break;
         case EVENING :
            daytimeLabel = getString(R.string.reminder_evening);
            break;
        case NIGHT :
            daytimeLabel = getString(R.string.reminder_night);
            break;
      }
      
      List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
      for (Dose dose : person.doses) {
         // A dose is listed only when all three tests pass: it is scheduled for today, it has an
         // amount for this daytime, and the person has not taken it at this daytime. For example,
         // a dose with only a morning amount can appear in the morning group at most.
         if (AlarmDialogActivity.hasDoseToday(this, person, dose) && dose.hasDoseForDaytime(daytime) && person.hasNotTaken(dose, daytime)) {
            Map<String, Object> curChildMap = new HashMap<String, Object>();
            children.add(curChildMap);
            curChildMap.put("persons._id", person.id);
            curChildMap.put(Dose.ID, dose.id);
            curChildMap.put("daytime", daytime);
            curChildMap.put("pic", dose.drug.pic);
            curChildMap.put("pic_uri", dose.drug.picUri);
            // The amylum-with-unit text is appended directly to the name; no separator is added
            // here.
            String drugName = dose.drug.name + dose.drug.getAmylumWithUnit(this);
            curChildMap.put("drug_name", drugName);
            curChildMap.put(Dose.AMOUNT_MORNING, dose.amountMorning);
            curChildMap.put(Dose.AMOUNT_NOON, dose.amountNoon);
            curChildMap.put(Dose.AMOUNT_EVENING, dose.amountEvening);
            curChildMap.put(Dose.AMOUNT_NIGHT, dose.amountNight);
            TakingTime takingTime = dose.takingTime;
            // The taking-time entry is put only when it is not NONE, so some child maps have no
            // TAKINGTIME key at all.
            if (!takingTime.equals(TakingTime.NONE)) {
               Spanned taking = Html.fromHtml("<b>" + getString(takingTime.getTakingTime()) + "</b>" + getString(takingTime.getTakingTimeMeal()));
               curChildMap.put(Dose.TAKINGTIME, taking);
            }
            curChildMap.put(Dose.NOTES, dose.notes);
         }
      }

      // Empty daytimes get no group, and the group and its children are added together, so index i
      // of groupData always belongs to index i of childData.
      if (!children.isEmpty()) {
         Map<String, String> curGroupMap = new HashMap<String, String>();
         groupData.add(curGroupMap);
         curGroupMap.put(DAYTIME_NAME, daytimeLabel);
         childData.add(children);
      }
   }
   
   @Override
   protected void onResume() {
      super.onResume();
      // Rebuilding on every resume means changes made while the activity was in the background
      // show up without restarting it.
      fillList();
      checkEmptyText();
   }
}
