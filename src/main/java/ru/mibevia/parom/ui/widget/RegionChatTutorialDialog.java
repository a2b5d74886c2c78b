/*
 * Tutorial dialog with a transparent, untitled window pinned to the top right, whose content
 * container is padded so it lines up with a target view on screen. The padding is computed in
 * show, after super.show has run onCreate and found the container. Tapping the never-again button
 * stores that choice through TutorialManager and hides the dialog.
 */
package ru.mibevia.parom.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.norlavia.android.commons.util.DisplayUtils;
import com.norlavia.android.commons.utils.ViewUtils;

import ru.mibevia.parom.R;
import ru.mibevia.parom.manager.TutorialManager;

public class RegionChatTutorialDialog extends AppCompatDialog
{
	private View targetView;
	private View container;

	public RegionChatTutorialDialog(Context context, @NonNull View targetView)
	{
		super(context, R.style.Theme_AppCompat_Dialog);
		this.targetView = targetView;
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0x00000000));

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setGravity(Gravity.RIGHT | Gravity.TOP);
		setContentView(R.layout.dialog_region_tutorial);

		container = findViewById(R.id.container);

		View neverAgainButton = findViewById(R.id.never_again);
		neverAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				TutorialManager.getInstance().setNeverShowRegionTutorial(true);
				hide();
			}
		});
	}

	@Override public void show()
	{
		super.show();

		int[] location = new int[2];

		// Top padding is the target's screen y minus the status bar height, plus its top padding
		// and 8dp. Right padding is the gap from the target's right edge to the screen edge, plus
		// its right padding and 4dp. Example: a 1080 px screen with a target at x 950 that is 100
		// px wide gives 30 px before those extra terms.
		targetView.getLocationOnScreen(location);

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		//целим на кнопку
		container.setPadding(
				DisplayUtils.dpToPixels(10),
				location[1] - ViewUtils.getStatusBarHeight(getContext()) + targetView.getPaddingTop() + DisplayUtils.dpToPixels(8),
				size.x - location[0] - targetView.getWidth() + targetView.getPaddingRight() + DisplayUtils.dpToPixels(4),
				0);

		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		//во всю ширину
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		//по высоте содержимого
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
	}

}
