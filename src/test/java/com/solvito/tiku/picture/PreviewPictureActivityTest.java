/*
 * Checks the picture preview screen under Robolectric. A picture given by previewURL is shown at
 * its own size, and the zoom attacher's display rect appears as text. A tap in the middle keeps
 * the screen open, and one at the corner closes it with its animations. An address that doesn't
 * load leaves the screen open with no attacher.
 */
package com.solvito.tiku.picture;

import static com.solvito.tiku.AppExample.await;
import static com.solvito.tiku.AppExample.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.ZGhushi.R;
import uk.co.senab.photoview.PhotoViewAttacher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsZoomsAndClosesByTap() throws Exception {
        File picture = folder.newFile("p.png");
        // A 40 by 20 PNG, so the drawable's size can be checked against known numbers.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        PreviewPictureActivity activity = open("file://" + picture.getPath()).get();
        ImageView photo = activity.findViewById(R.id.iv_photo);
        await(() -> photo.getDrawable() != null, 5000);
        assertEquals(40, photo.getDrawable().getIntrinsicWidth());
        assertEquals(20, photo.getDrawable().getIntrinsicHeight());
        PhotoViewAttacher attacher = ReflectionHelpers.getField(activity, "mAttacher");
        assertEquals(attacher.getDisplayRect().toString(),
                ((TextView) activity.findViewById(R.id.tv_current_matrix)).getText().toString());

        tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        assertFalse(activity.isFinishing());
        tap(photo, 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.animation, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void staysOpenWhenTheUrlDoesNotLoad() throws Exception {
        ActivityController<PreviewPictureActivity> controller = open("file:///no/such.png");
        // The condition never holds, so this only lets half a second pass with the main looper
        // idled, time for the load to fail.
        await(() -> false, 500);
        assertFalse(controller.get().isFinishing());
        // No attacher is expected when no picture arrived.
        assertNull(ReflectionHelpers.getField(controller.get(), "mAttacher"));
        controller.destroy();
    }

    private ActivityController<PreviewPictureActivity> open(String url) {
        // setup() runs create, start and resume, so the views can be used right away.
        return Robolectric.buildActivity(PreviewPictureActivity.class,
                new Intent().putExtra("previewURL", url)).setup();
    }
}
