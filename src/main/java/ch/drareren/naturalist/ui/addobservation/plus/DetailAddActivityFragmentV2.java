/*
 * Builds and shows a one-line text summary for each observation detail in a ListView. onCreate
 * keeps the host activity (cast to DetailAddActivityV2) and the error reporter, onCreateView
 * inflates the layout, and onViewCreated finds the list, attaches a DetailDeleteListener that
 * holds this fragment, then calls populateList. populateList reads the public details field, so
 * details must be assigned before the view is created or details.size() fails. Calling
 * populateList again after details changes rebuilds the whole list.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.ObservationDetail;

import java.util.List;

import app.listeners.DetailDeleteListener;

import reporting.ErrorReporter;

public class DetailAddActivityFragmentV2 extends Fragment {
    public DetailAddActivityV2 activity;
    public ListView listView;
    public ErrorReporter logger;
    /**
     * Raw list of ObservationDetail objects; populateList casts each element, so any other element
     * type throws ClassCastException.
     */
    public List details;
    public int spareCounter;

    public DetailAddActivityFragmentV2() {
        // Required empty public constructor
    }

    /**
     * Each summary starts with the quantity and "x", then adds gender, age, condition, flower
     * maturity and contact in that order, each after a space. A code of "U" leaves that part out.
     * For other codes a string resource named prefix + lowercased code is looked up, and the raw
     * code is used when no such resource exists. Example: quantity 3, gender "M", every other
     * field "U" gives "3x " followed by the text of sex_m, or "3x M" if that resource is missing.
     */
    public final void populateList() {
        String []detailList = new String[details.size()];

        for (int i=0; i<details.size(); i++)
        {
            ObservationDetail detail = (ObservationDetail) details.get(i);
            String translation;
            StringBuffer buffer = new StringBuffer();
            buffer.append(detail.getQuantity());
            buffer.append("x");

            // Gender
            String gender = detail.getGender();
            // Each attribute is compared to "U" before use, so a null gender, age, condition,
            // flower maturity or contact throws NullPointerException here.
            if (!gender.equals("U")) {
                buffer.append(" ");
                // getIdentifier returns 0 when no resource has that name, which is why the raw
                // code is kept in that case.
                int stringID = getResources().getIdentifier("sex_" + gender.toLowerCase(),
                                "string", getActivity().getApplicationInfo().packageName);
                if (stringID != 0) {
                    translation = getString(stringID);
                    gender = translation;
                }
                buffer.append(gender);
            }

            // Age
            String age = detail.getAge();
            if (!age.equals("U")) {
                buffer.append(" ");
                int stringID = getResources().getIdentifier("age_" + age.toLowerCase(),
                                "string", getActivity().getApplicationInfo().packageName);
                if (stringID != 0) {
                    translation = getString(stringID);
                    age = translation;
                }
                buffer.append(age);
            }

            // Condition
            String condition = detail.getCondition();
            if (!condition.equals("U")) {
                buffer.append(" ");
                int stringID = getResources().getIdentifier("condition_" + condition.toLowerCase(),
                                "string", getActivity().getApplicationInfo().packageName);
                if (stringID != 0) {
                    translation = getString(stringID);
                    condition = translation;
                }
                buffer.append(condition);
            }

            // Flower maturity
            String flowerMaturity = detail.getFlowermaturity();
            if (!flowerMaturity.equals("U")) {
                buffer.append(" ");
                int stringID = getResources().getIdentifier("flowermaturity_" + flowerMaturity.toLowerCase(),
                                "string", getActivity().getApplicationInfo().packageName);
                if (stringID != 0) {
                    translation = getString(stringID);
                    flowerMaturity = translation;
                }
                buffer.append(flowerMaturity);
            }

            // Type of contact
            String contact = detail.getContact();
            if (!contact.equals("U")) {
                buffer.append(" ");
                int stringID = getResources().getIdentifier("count_type_" + contact.toLowerCase(),
                                "string", getActivity().getApplicationInfo().packageName);
                if (stringID != 0) {
                    translation = getString(stringID);
                    // Only the contact text is lowercased after translation; the other attributes
                    // keep the case of their resources.
                    contact = translation.toLowerCase();
                }
                buffer.append(contact);
            }

            detailList[i] = buffer.toString();
        }
        // A new adapter is built from the finished array on each call, and it replaces whatever
        // adapter the list had.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.listitem_plus_detail, detailList);
        listView.setAdapter(arrayAdapter);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // DetailAddActivityV2.
        activity = (DetailAddActivityV2)getActivity();
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
        logger = ErrorReporter.getInstance();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detail_add_activity_v2, container, false);
        return view;
    }

    @Override
    public final void onViewCreated(View view , Bundle savedInstanceState) {
        // onViewCreated runs after onCreateView has returned the inflated view, so getView() here
        // is that same view.
        listView = (ListView)getView().findViewById(R.id.list);//attach list view
        // The listener gets this fragment, which gives it access to the list, the details and
        // populateList.
        listView.setOnItemClickListener(new DetailDeleteListener(this));//add listener
        populateList();//populate the list
    }
}
