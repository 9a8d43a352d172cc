package com.lanrodor.dealpad.library.stackwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.StackView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lanrodor.dealpad.library.DealPadActivity;
import com.lanrodor.dealpad.library.DealPadTestCase;
import com.lanrodor.dealpad.library.R;
import com.lanrodor.dealpad.library.parser.JsonParser;
import com.lanrodor.dealpad.stubserver.DealServer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StackWidgetTest extends DealPadTestCase {

	@Test
	public void widgetShowsHotDealsAndOpensTheTappedOne() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidgets(StackWidgetProvider.class, R.layout.stack_widget, 1)[0];
		View widget = shadowOf(widgets).getViewFor(id);
		// the remote adapter applies only inside a launcher's host view; the template and empty view here
		StackView stack = (StackView) widget.findViewById(R.id.stack_view);
		assertNotNull(stack.getOnItemClickListener());
		assertEquals(R.id.empty_view, stack.getEmptyView().getId());

		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(StackWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		factory.onCreate();
		factory.onDataSetChanged();
		// a later refresh that brings no deals keeps the items and the deals they open
		JsonParser.restApiUrl = server.url("/none/");
		factory.onDataSetChanged();
		DealServer.start(); // points the settings at the stand-in again
		RemoteViews views = factory.getViewAt(1);
		views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the stack's own items are
		View item = views.apply(app, new FrameLayout(app));
		assertEquals("Sony 55in 4K Smart TV", text(item, R.id.stack_widget_title));
		assertEquals("£499", text(item, R.id.stack_widget_price));
		assertEquals("812˚", text(item, R.id.stack_widget_heat));

		// the item's click response, which the stack fills into the provider's template
		Object response = item.getTag(Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null));
		Field fillInField = RemoteViews.RemoteResponse.class.getDeclaredField("mFillIntent");
		fillInField.setAccessible(true);
		Intent fillIn = (Intent) fillInField.get(response);
		Intent open = new Intent(app, DealPadActivity.class);
		open.fillIn(fillIn, 0);
		DealPadActivity opened = launch(open);
		View page = opened.findViewById(R.id.left_fragment_container);
		waitFor(() -> "Sony 55in 4K Smart TV".equals(text(page, R.id.dealDetails_title_textView)));
		waitFor(() -> text(page, R.id.dealDetails_comments_textView).contains("Bought one, great picture."));
	}
}
