/*
 * Prepares and opens a trust-badge screen from a bundled library. show builds a list of entries
 * and a list of three text sections, hands both to f_2.INSTANCE.B, and then starts OtbActivity.
 * Both lists are rebuilt from the context on each call, and nothing is kept between calls.
 */
package com.welrerel.mobileit.utils;

import android.content.Context;
import android.content.Intent;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.R;
import com.orange.essentials.otb.OtbActivity;
import com.orange.essentials.otb.e.e_2;
import com.orange.essentials.otb.e.f_2;
import com.orange.essentials.otb.f.a;
import com.orange.essentials.otb.f.b_2;
import com.orange.essentials.otb.f.c.d_2;

import java.util.ArrayList;
import java.util.List;

public class OrangeTrustBadge {

    public static void show(Context context) {
        Logger2.info("Rica","showing",context);
        // Starts from all the entries e_2.j returns, in their order, and then appends three more.
        List<b_2> termsWithGionee = new ArrayList<>();
        termsWithGionee.addAll(e_2.j(context));
        List<b_2> audiences = e_2.f(context);

        // subList is a view of the first three entries, and it throws IndexOutOfBoundsException if
        // e_2.f returns fewer than three.
        List<b_2> audiencesToDisplay = audiences.subList(0, 3);

        b_2 marketing = audiencesToDisplay.get(0);
        b_2 rampType = audiencesToDisplay.get(1);
        b_2 thirdAudience = audiencesToDisplay.get(2);

        // Only the third entry is changed, through C(FALSE) and D(GRANTED), before all three are
        // appended in their original order.
        thirdAudience.C(Boolean.FALSE);
        thirdAudience.D(com.orange.essentials.otb.f.c.e_2.GRANTED);
        termsWithGionee.add(marketing);
        termsWithGionee.add(rampType);
        termsWithGionee.add(thirdAudience);

        // Display three sections with custom text content
        List<a> sections = new ArrayList<a>();
        sections.add(new a(d_2.TEXT, R.string.otb_terms_commitment_title, R.string.otb_terms_commitment_content));
        sections.add(new a(d_2.TEXT, R.string.otb_terms_usage_title, R.string.otb_terms_usage_content));
        sections.add(new a(d_2.TEXT, R.string.otb_terms_more_info_title, R.string.otb_terms_more_info_content));

        Logger2.info("Rica","initializing",context);
        f_2.INSTANCE.B(context, termsWithGionee, sections);
        Logger2.info("Rica","done initializing",context);

        // The activity is started only after B returns, so the lists have already been handed over
        // when OtbActivity opens.
        context.startActivity(new Intent(context, OtbActivity.class));
        Logger2.info("Rica","starting activity",context);

    }


}
