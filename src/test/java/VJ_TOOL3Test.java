import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;

/**
 * Runs the sketch as setup() joins it, drawing frames into its own graphics. Needs a display
 * (xvfb-run) and the sound stand-in stubs/asound.conf, which the pom sets.
 */
public class VJ_TOOL3Test {

    VJ_TOOL3 sketch;

    @Before
    public void startSketch() {
        sketch = new VJ_TOOL3();
        sketch.g = sketch.createGraphics(sketch.screen.width, sketch.screen.height, PApplet.JAVA2D);
        sketch.g.beginDraw();
        sketch.setup();
        sketch.g.endDraw();
    }

    @After
    public void stopSketch() {
        sketch.stop();
    }

    void frame() {
        sketch.g.beginDraw();
        sketch.draw();
        sketch.g.endDraw();
    }

    int[] pixels() {
        frame();
        sketch.g.loadPixels();
        return sketch.g.pixels.clone();
    }

    void press(char key, int keyCode) {
        sketch.key = key;
        sketch.keyCode = keyCode;
        sketch.keyPressed();
    }

    VJ_TOOL3.Sign sign(int i) {
        return (VJ_TOOL3.Sign) sketch.permutationManager.signs.get(i);
    }

    void clickOn(VJ_TOOL3.Sign target) {
        sketch.mouseX = target.x;
        sketch.mouseY = target.y;
        sketch.mousePressed();
    }

    VJ_TOOL3.Impact impact(int i) {
        return (VJ_TOOL3.Impact) sketch.impactManager.impacts.get(i);
    }

    /** Draws frames for at most the given sketch time until the condition holds. */
    boolean framesUntil(int millis, java.util.function.BooleanSupplier condition) {
        int end = sketch.millis() + millis;
        while (sketch.millis() < end) {
            frame();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startBuildsTheGridPlaysTheTrackAndTurnsSignsTowardTheMouse() {
        int count = (sketch.screen.width / 150) * (sketch.screen.height / 150);
        assertEquals(count, sketch.permutationManager.signs.size());
        assertEquals(1, sign(count - 1).type);
        assertTrue(sketch.audioPlayer.isPlaying());
        assertNotNull(sketch.audioInput);
        sketch.mouseX = 0;
        sketch.mouseY = 0;
        int[] before = pixels();
        sketch.mouseX = sketch.width;
        sketch.mouseY = sketch.height;
        assertFalse(Arrays.equals(before, pixels()));
    }

    @Test
    public void clickStartsAnImpactThatGrowsTheSignUnderIt() {
        clickOn(sign(7));
        assertEquals(1, sketch.impactManager.impacts.size());
        frame();
        assertEquals(0.2f, sign(7).collisionTransformer, 0.001f);
    }

    @Test
    public void keysFAndLToggleTheModesOfRunningImpacts() {
        clickOn(sign(0));
        press('f', 'F');
        press('l', 'L');
        frame();
        assertTrue(impact(0).focusedImpact);
        assertFalse(impact(0).limiter);
        press('f', 'F');
        frame();
        assertFalse(impact(0).focusedImpact);
    }

    @Test
    public void arrowKeysZoomAndRebuildTheGrid() {
        press((char) PApplet.CODED, PApplet.UP);
        assertEquals(155, sketch.permutationManager.signDiameter);
        assertEquals(155, sign(0).diameter);
        press((char) PApplet.CODED, PApplet.DOWN);
        press((char) PApplet.CODED, PApplet.DOWN);
        assertEquals(145, sign(0).diameter);
        assertEquals((sketch.screen.width / 145) * (sketch.screen.height / 145),
                sketch.permutationManager.signs.size());
    }

    @Test
    public void numberKeysRebuildTheGridInThatTypeAndFourDrawsAsOne() {
        int[] circles = pixels();
        press('2', '2');
        assertEquals(2, sign(0).type);
        int[] squares = pixels();
        press('3', '3');
        assertEquals(3, sign(0).type);
        int[] triangles = pixels();
        press('4', '4');
        assertEquals(4, sign(0).type);
        int[] four = pixels();
        press('1', '1');
        assertEquals(1, sign(0).type);
        assertFalse(Arrays.equals(circles, squares));
        assertFalse(Arrays.equals(squares, triangles));
        assertArrayEquals(four, pixels());
    }

    @Test
    public void spaceTogglesBeatImpactsAtTheMousePosition() {
        sketch.mouseX = 321;
        sketch.mouseY = 123;
        assertFalse(framesUntil(1000, () -> !sketch.impactManager.impacts.isEmpty()));
        press(' ', ' ');
        assertTrue(framesUntil(5000, () -> !sketch.impactManager.impacts.isEmpty()));
        assertEquals(321, impact(0).startX, 0);
        assertEquals(123, impact(0).startY, 0);
    }

    @Test
    public void enterTogglesLevelDrivenSoundTransformers() {
        press((char) PApplet.ENTER, PApplet.ENTER);
        assertTrue(framesUntil(5000, () -> sign(0).soundTransformer > 0.05f));
        press((char) PApplet.ENTER, PApplet.ENTER);
        for (int i = 0; i < 11; i++) {
            frame();
        }
        assertEquals(0.05f, sign(0).soundTransformer, 0.001f);
    }

    @Test
    public void stopClosesThePlayerAndTheSketch() throws InterruptedException {
        sketch.stop();
        int position = sketch.audioPlayer.position();
        Thread.sleep(300);
        assertEquals(position, sketch.audioPlayer.position());
        assertTrue(sketch.finished);
    }
}
