/*
 * Shows the questions of Form5.arrPitanja as a multiple-choice list and lets the user pick which
 * go into the test and in what order. Each click flips a question's selection and stamps it with
 * the next ordinal from nBroj, so sorting by that number later gives the click order. The menu can
 * select all, clear all, or show the picks in order. Changes go straight into the shared objects,
 * and onBackPressed copies the list's checked positions back before Form5's onActivityResult reads
 * them.
 */
package com.miberix.provjera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Form6 extends Activity
{
    private ListView myList;
    /**
     * Next ordinal to hand out. It starts one above the highest RB already stored, so on
     * reopening, earlier picks stay ahead of new ones.
     */
    private int nBroj;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form6);

        int ct = 0;
        nBroj = 0;
        for (int i = 0; i < Form5.arrPitanja.size(); i++)
        {
            if (Form5.arrPitanja.get(i).getRB() > nBroj) nBroj = Form5.arrPitanja.get(i).getRB();
            if (Form5.arrPitanja.get(i).getOdabrano()) ct += 1;
        }
        // For example, stored RBs 0, 5 and 2 give nBroj 6; with nothing numbered yet, nBroj is 1.
        nBroj += 1;

        setTitle(String.format("%s %d", getResources().getString(R.string.f6_s1), ct));

        myList = (ListView) findViewById(R.id.list);
        FillLVPitanja();
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // id equals the position, since ArrayAdapter returns the position as the item ID.
                // Positions match arrPitanja indexes because FillLVPitanja adds the names in list
                // order.
                Form5.arrPitanja.get((int) id).setOdabrano(!Form5.arrPitanja.get((int) id).getOdabrano());
                // The ordinal advances on deselect too. A deselected question keeps its RB, but
                // only selected questions are listed or sent.
                Form5.arrPitanja.get((int) id).setRB(nBroj++);

                // Recounted over the whole list so the title matches the flags after every click.
                int ct = 0;
                for (int i = 0; i < Form5.arrPitanja.size(); i++)
                    if (Form5.arrPitanja.get(i).getOdabrano()) ct += 1;

                setTitle(String.format("%s %d", getResources().getString(R.string.f6_s1), ct));
            }
        });
        myList.setLongClickable(true);
        /* prikaz punog naziva pitanja preko long toast-a */
        myList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id)
            {
                Toast t = Toast.makeText(Form6.this, Form5.arrPitanja.get((int) id).getNaziv(), Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                t.show();
                // Returning true consumes the long click.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // IDs 1, 11 and 21 are the cases that onOptionsItemSelected switches on.
        int menuItemId = 1;

        // Adds submenu to the options menu.
        menu.addSubMenu(Menu.NONE, menuItemId, Menu.NONE, getResources().getString(R.string.f6_s2));
        menuItemId += 10;
        menu.addSubMenu(Menu.NONE, menuItemId, Menu.NONE, getResources().getString(R.string.f6_s3));
        menuItemId += 10;
        menu.addSubMenu(Menu.NONE, menuItemId, Menu.NONE, getResources().getString(R.string.f6_s4));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            // Numbers are given in list order and replace any click order; for example, three
            // questions with nBroj 4 get RB 4, 5 and 6.
            case 1: // select all questions
                for (int i = 0; i < Form5.arrPitanja.size(); i++)
                {
                    myList.setItemChecked(i, true);
                    Form5.arrPitanja.get(i).setOdabrano(true);
                    Form5.arrPitanja.get(i).setRB(nBroj++);
                }

                setTitle(String.format("%s %d", getResources().getString(R.string.f6_s1), Form5.arrPitanja.size()));
                return true;
            case 11: // deselect all questions
                for (int i = 0; i < Form5.arrPitanja.size(); i++)
                {
                    myList.setItemChecked(i, false);
                    Form5.arrPitanja.get(i).setOdabrano(false);
                    // RB goes back to 0, so a later reopen starts numbering at 1 again.
                    Form5.arrPitanja.get(i).setRB(0);
                }
                setTitle(String.format("%s 0", getResources().getString(R.string.f6_s1)));
                return true;
            case 21: // show selected questions in order
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.f6_s5));

                List<Pitanja> tmp = new ArrayList<Pitanja>();
                for (int i = 0; i < Form5.arrPitanja.size(); i++)
                {
                    Pitanja p = new Pitanja(Form5.arrPitanja.get(i).getNaziv(), Form5.arrPitanja.get(i).getID(), Form5.arrPitanja
                            .get(i).getOdabrano(), Form5.arrPitanja.get(i).getRB());
                    tmp.add(p);
                }

                // sortiraj ih po rednom broju
                String str = "";
                int lID = 1;
                // Sorting copies keeps arrPitanja in list order, which the click handlers' ids
                // depend on.
                Collections.sort(tmp);
                for (int i = 0; i < tmp.size(); i++)
                {
                    if (tmp.get(i).getOdabrano())
                    {
                        // %2d pads numbers below 10 to two columns, so the first line reads " 1. "
                        // followed by the question text.
                        str += String.format("%2d. %s\n", lID++, (tmp.get(i).getNaziv()));
                    }
                }

                builder.setMessage(str);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
            default:
                // Unknown items are reported as not handled.
                return false;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Positions missing from the array read as false, so every unchecked row clears its flag.
        // What the list shows overrides flags set elsewhere, and this must happen before super
        // finishes the activity.
        SparseBooleanArray array = myList.getCheckedItemPositions();
        for (int j = 0; j < Form5.arrPitanja.size(); j++)
        {
            Form5.arrPitanja.get(j).setOdabrano(array.get(j));
        }
        super.onBackPressed();
    }

    public void FillLVPitanja()
    {
        List<String> arr = new ArrayList<String>();
        for (int i = 0; i < Form5.arrPitanja.size(); i++)
        {
            arr.add(Form5.arrPitanja.get(i).getNaziv());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, arr);
        // Multiple choice mode is what makes setItemChecked and getCheckedItemPositions track
        // several rows.
        myList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        myList.setAdapter(adapter);
        // Restores earlier picks when the screen is reopened for the same subject.
        for (int i = 0; i < Form5.arrPitanja.size(); i++)
        {
            if (Form5.arrPitanja.get(i).getOdabrano())
            {
                myList.setItemChecked(i, true);
            }
        }
    }
}
