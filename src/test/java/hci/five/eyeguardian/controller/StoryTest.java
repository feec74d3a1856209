/*
 * Checks the story screen: its intro GIF is playing, Skip opens the main screen, and Back returns
 * to theme choice, each finishing the story.
 */
package hci.five.eyeguardian.controller;

import static hci.five.eyeguardian.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hci.five.eyeguardian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    private StoryController story;

    @Before
    public void open() {
        // The story GIF comes from the loaded theme, so theme 0 must be loaded before the
        // controller is built.
        loadTheme(0);
        story = Robolectric.buildActivity(StoryController.class).setup().get();
    }

    @Test
    public void storyPlaysAndSkipOpensMainAndLeavesTheStory() {
        GifImageView animation = story.findViewById(R.id.story_gifimageview_storyintro);
        assertTrue(((GifDrawable) animation.getDrawable()).isRunning());

        story.findViewById(R.id.story_button_skip).performClick();
        assertEquals(MainController.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(story.isFinishing());
    }

    @Test
    public void backGoesHome() {
        // Back starts HomeController instead of only closing the story.
        story.onBackPressed();
        assertEquals(HomeController.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(story.isFinishing());
    }
}
