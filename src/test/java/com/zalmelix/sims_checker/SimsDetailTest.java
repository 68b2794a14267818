/*
 * Robolectric tests that start SimsDetail with a CnicNo extra and five network counts, then read
 * back its TextViews. They check the CNIC formatting, that each count lands in its own view, and
 * that an empty CNIC hides its line.
 */
package com.zalmelix.sims_checker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimsDetailTest
{
	private SimsDetail open(String sCnicNo)
	{
		// Counts 1 to 5 differ from one another, so two swapped views would fail the test.
		Intent oIntent = new Intent().putExtra("CnicNo", sCnicNo).putExtra("Mobilink", "1").putExtra("Telenor", "2")
				.putExtra("Ufone", "3").putExtra("Warid", "4").putExtra("Zong", "5");
		return Robolectric.buildActivity(SimsDetail.class, oIntent).setup().get();
	}

	private String text(SimsDetail oActivity, int iId)
	{
		return ((TextView)oActivity.findViewById(iId)).getText().toString();
	}

	@Test
	public void showsFormattedCnicAndCounts()
	{
		SimsDetail oActivity = open("1234512345671");

		// "1234512345671" is split 5-7-1 into "12345-1234567-1", and "CNIC # " is put in front.
		assertEquals("CNIC # 12345-1234567-1", text(oActivity, R.id.tvCnicNo));
		assertEquals("1", text(oActivity, R.id.tvMobilink));
		assertEquals("2", text(oActivity, R.id.tvTelenor));
		assertEquals("3", text(oActivity, R.id.tvUfone));
		assertEquals("4", text(oActivity, R.id.tvWarid));
		assertEquals("5", text(oActivity, R.id.tvZong));
	}

	@Test
	public void emptyCnicHidesItsLine()
	{
		// An empty CnicNo makes tvCnicNo GONE, which also frees its space in the layout.
		assertEquals(View.GONE, open("").findViewById(R.id.tvCnicNo).getVisibility());
	}
}
