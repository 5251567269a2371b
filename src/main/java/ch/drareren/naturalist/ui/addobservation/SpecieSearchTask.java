/*
 * Searches species by name words on a background thread and hands the matches to a fragment's
 * list. doInBackground builds one raw query from the exclusion ids, the fragment's taxonomic group
 * and language, and each search word. It turns each returned species into a map in result.
 * onPostExecute then sets the empty-list message and an adapter that shows only NAME. The database
 * session opened in the background is released in a finally block.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.os.AsyncTask;

import app.adapters.SpeciesListAdapter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.SpecieDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.StringNormalizer;
import logging.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class SpecieSearchTask extends AsyncTask<Void, Integer, Void> {
    public final SpecieIsPreviousFragment fragment;
    public final ArrayList<Long> mExclusionIds;
    public final ArrayList<HashMap<String, String>> result;
    public final String searchString;

    public SpecieSearchTask(SpecieIsPreviousFragment specieIsPreviousFragment, String str, ArrayList<Long> arrayList) {
        this.fragment = specieIsPreviousFragment;
        this.searchString = str;
        this.result = new ArrayList<>();
        // This runs on the thread that creates the task, so the loading text is shown before the
        // background work starts.
        specieIsPreviousFragment.emptyView.setText(R.string.specie_search_loading);
        this.mExclusionIds = arrayList;
    }

    @Override // android.os.AsyncTask
    public Void doInBackground(Void... voidArr) {
        StringBuilder sb;
        SpecieIsPreviousFragment specieIsPreviousFragment = this.fragment;
        StringBuilder sb2 = new StringBuilder();
        ArrayList<Long> arrayList = this.mExclusionIds;
        // Builds the exclusion clause: for example, ids [3, 7] give "AND T._id NOT IN (3,7)". An
        // empty list leaves the clause empty, so no id is excluded.
        if (arrayList.size() > 0) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("AND T._id NOT IN (");
            Iterator<Long> it = arrayList.iterator();
            boolean z = true;
            while (it.hasNext()) {
                Long next = it.next();
                // The flag puts a comma before every id except the first.
                sb3.append(z ? "" : ",");
                sb3.append(next);
                z = false;
            }
            sb3.append(")");
            sb = sb3;
        } else {
            sb = sb2;
        }
        try {
            DaoSessionHelper.openSession(specieIsPreviousFragment.requireActivity(), false);
            SpecieDao specieDao = DaoSessionHelper.daoSession.getSpecieDao();
            List<Specie> query = null;
            String str = this.searchString;
            // A null, empty or literal "null" search leaves query null, so no database search runs
            // and result stays empty.
            if (str != null && !str.equals("null") && !str.equals("")) {
                // Each space-separated word becomes its own filter. Two spaces in a row give an
                // empty word, whose pattern "%" matches any keyword in the language.
                String[] split = StringNormalizer.normalize(str, true).split("[ ]");
                StringBuilder sb4 = new StringBuilder();
                // Keywords are bound as selection arguments rather than inlined into the SQL
                ArrayList<String> keywordArgs = new ArrayList<>();
                String languageName = ObservationUtils.getLanguageName(specieIsPreviousFragment.speciesLanguage);
                for (String keyword : split) {
                    // Every word adds another IN subquery, so a species must match all words. For
                    // example, "red fox" requires one keyword matching "red%" and one matching
                    // "fox%" in the chosen language.
                    sb4.append(" AND T._id IN ( SELECT sk.id_species from mb_keywords k LEFT JOIN mb_species_keywords sk ON  sk.id_keyword = k._id WHERE k.langu = '");
                    sb4.append(languageName);
                    sb4.append("'");
                    sb4.append(" AND k.keyword LIKE ? ) ");
                    keywordArgs.add(keyword + "%");
                }
                // The sort ranks verycommon through rare together as 1, then veryrare 3, escaped
                // 4, never 5 and any other rarity 6. Within a rank, species are ordered by the
                // name column of the chosen language.
                query = specieDao.queryRaw(" LEFT JOIN mb_family f ON T.id_family = f._id  \n WHERE\n T.is_deleted = 0 "
                        + sb + " AND T.is_used = 1 AND f.id_taxo_group = " + specieIsPreviousFragment.taxonomicId + " \n" + sb4
                        + " ORDER BY CASE RARITY\n           WHEN 'verycommon' THEN 1\n           WHEN 'common' THEN 1\n           WHEN 'unusual' THEN 1\n           WHEN 'rare' THEN 1\n           WHEN 'veryrare' THEN 3\n           WHEN 'escaped' THEN 4\n           WHEN 'never' THEN 5\n           ELSE 6 \n           END, T."
                        + Specie.getProperty(specieIsPreviousFragment.speciesLanguage).columnName + "\n",
                        keywordArgs.toArray(new String[0]));
            }
            if (query != null) {
                for (Specie specie : query) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("NAME", specie.getName(specieIsPreviousFragment.speciesLanguage));
                    try {
                        hashMap.put("FAMILY", "");
                        hashMap.put("RARITY", String.valueOf(specie.getRarity()));
                        hashMap.put("ID", String.valueOf(specie.getId()));
                        hashMap.put("CATEGORY", String.valueOf(specie.getCategory()));
                    } catch (Exception e) {
                        // Stops collecting results without reporting the error
                        break;
                    }
                    this.result.add(hashMap);
                }
            }
        } catch (Exception e) {
            // Any failure while querying is logged and keeps whatever results were collected so
            // far.
            AppLog.d("Drareren", "WTF ERR:" + e);
            specieIsPreviousFragment.logger.logException(e);
        } finally {
            DaoSessionHelper.release();
        }
        return null;
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Void r5) {
        SpecieIsPreviousFragment specieIsPreviousFragment = this.fragment;
        String str = this.searchString;
        // An absent or empty search shows the prompt to search. Otherwise the not-found text is
        // formatted with the search string. The adapter is set even when result is empty.
        if (str == null || str.equals("")) {
            specieIsPreviousFragment.emptyView.setText(R.string.specie_empty_search_for_species);
        } else {
            specieIsPreviousFragment.emptyView.setText(String.format(specieIsPreviousFragment.getString(R.string.specie_search_not_found), str));
        }
        specieIsPreviousFragment.setListAdapter(new SpeciesListAdapter(specieIsPreviousFragment.requireActivity(), this.result, new String[]{"NAME"}, new int[]{R.id.listitem_specie_name}));
    }
}
