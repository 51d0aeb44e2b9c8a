/*
 * Checks QueryThread's record of requests already sent, against StubServer. setUp gives SUtils and
 * Tracker the application context and points XPLAYER_SERVER at the server through
 * qaTestingConfigs.txt in a temporary folder stored as SDFolder. send starts one launch-installer
 * event and joins it, so each request is finished before the next assertion.
 */
package com.solsatra.microwidget.installer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solsatra.microwidget.GLUtils.SUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QueryThreadTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		SUtils.setContext(context);
		Tracker.context = context;
		server = new StubServer(temp.newFolder("files"));
		File dataFolder = temp.newFolder("data");
		SUtils.WriteFile(dataFolder + "/qaTestingConfigs.txt", "XPLAYER_SERVER=" + server.baseUrl() + "\n");
		SUtils.setPreference("SDFolder", dataFolder.getPath(), "pss.PssPrefs");
	}

	private static void send(boolean checkCache) throws InterruptedException
	{
		// The query is type=1&mode=0&force=0&net=2&wifi=0, the same string
		// Tracker.getQryRequestType gives as the cache key.
		QueryThread thread = new QueryThread(Tracker.TYPE_LAUNCH_INSTALLER, 0, false, checkCache, "&net=2&wifi=0");
		thread.start();
		thread.join();
	}

	@Test
	public void aRequestSentWithCheckCacheIsNotSentAgain() throws Exception
	{
		send(true);
		// The second send with checkCache finds the key and sends nothing, while the send without
		// checkCache goes out anyway.
		send(true);
		assertEquals(1, server.requests.size());
		assertTrue(server.requests.get(0), server.requests.get(0).startsWith(StubServer.TRACKING_PATH + "?type=1&mode=0&force=0&net=2&wifi=0&model="));
		send(false);
		assertEquals(2, server.requests.size());
	}

	@Test
	public void aFailedRequestIsNotRemembered() throws Exception
	{
		server.stop();
		// With the server stopped the request fails, and its key must stay unset in pss.PssTInfo
		// so that a later send tries again.
		send(true);
		assertFalse(SUtils.getPreferenceBoolean(Tracker.getQryRequestType(Tracker.TYPE_LAUNCH_INSTALLER, 0, false, true, "&net=2&wifi=0"), false, "pss.PssTInfo"));
	}
}
