/*
 * JUnit tests that run a VJ_TOOL3 sketch with no animation thread, with each test getting a new
 * sketch. startSketch builds it and draws setup() into a screen-sized off-screen buffer, and
 * frame() then calls draw() between beginDraw and endDraw. Input is fed by setting the mouse and
 * key fields and then calling the sketch's own handlers. Results are read from the signs of
 * permutationManager, the impacts of impactManager and pixels copied from the buffer. Some tests
 * skip frames and call simulateAllImpacts directly, aging an impact by moving its startMillis
 * back.
 */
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

    /**
     * Rebuilt before each test and stopped after it, so no sign, impact or key mode carries over
     * between tests.
     */
    VJ_TOOL3 sketch;

    @Before
    public void startSketch() throws ReflectiveOperationException {
        sketch = new VJ_TOOL3();
        // as init() does, without starting the animation thread
        java.lang.reflect.Field millisOffset = PApplet.class.getDeclaredField("millisOffset");
        // The field is reached by reflection with setAccessible, since PApplet does not expose it;
        // millis() counts from it, so sketch time starts near zero here.
        millisOffset.setAccessible(true);
        millisOffset.setLong(sketch, System.currentTimeMillis());
        // The sketch draws into this buffer, so get() can later copy pixels back out of it.
        sketch.g = sketch.createGraphics(sketch.screen.width, sketch.screen.height, PApplet.JAVA2D);
        sketch.g.beginDraw();
        // setup() draws, so it has to run between beginDraw and endDraw on the buffer made above.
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

    /**
     * Places the mouse relative to sign 0, for example (0, 300) puts it 300 px straight below,
     * draws one frame and returns the 150 by 150 pixels centred on the sign.
     */
    int[] cellOfSign0(int mouseDx, int mouseDy) {
        VJ_TOOL3.Sign s = sign(0);
        sketch.mouseX = s.x + mouseDx;
        sketch.mouseY = s.y + mouseDy;
        frame();
        return sketch.g.get(s.x - 75, s.y - 75, 150, 150).pixels;
    }

    /**
     * keyPressed() reads key and keyCode, so both are set first; arrow keys pass CODED as the key
     * and the arrow as the keyCode.
     */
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
        // Only whole cells count, so a 1920 by 1080 screen gives 12 times 7, or 84 signs.
        int count = (sketch.screen.width / 150) * (sketch.screen.height / 150);
        assertEquals(count, sketch.permutationManager.signs.size());
        assertEquals(1, sign(count - 1).type);
        assertTrue(sketch.audioPlayer.isPlaying());
        assertNotNull(sketch.audioInput);
        // sign 0's cell with the mouse below it, then farther below, then at its right
        int[] below = cellOfSign0(0, 300);
        // A change in either distance or direction of the mouse has to change the drawn cell.
        assertFalse(Arrays.equals(below, cellOfSign0(0, 600)));
        assertFalse(Arrays.equals(below, cellOfSign0(300, 0)));
        assertEquals(java.awt.Cursor.CUSTOM_CURSOR, sketch.getCursor().getType());
    }

    @Test
    public void clickStartsAnImpactThatGrowsTheSignUnderIt() {
        clickOn(sign(7));
        assertEquals(1, sketch.impactManager.impacts.size());
        frame();
        // A single frame after the click brings the sign under it to 0.2.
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
        // Each UP adds 5 to the diameter, taking 150 to 155, and the grid is rebuilt at the new
        // size.
        assertEquals(155, sketch.permutationManager.signDiameter);
        assertEquals(155, sign(0).diameter);
        press((char) PApplet.CODED, PApplet.DOWN);
        press((char) PApplet.CODED, PApplet.DOWN);
        assertEquals(145, sign(0).diameter);
        assertEquals((sketch.screen.width / 145) * (sketch.screen.height / 145),
                sketch.permutationManager.signs.size());
        // no division by zero at the smallest diameter, nor where two rows fit
        for (int i = 0; i < 40; i++) {
            press((char) PApplet.CODED, PApplet.DOWN);
        }
        // Starting from 145, forty steps of 5 would reach -55, so the diameter must hold at 5.
        assertEquals(5, sign(0).diameter);
        // Grows the signs until only two rows fit, so the rebuild runs at that row count.
        while (sketch.screen.height / sketch.permutationManager.signDiameter > 2) {
            press((char) PApplet.CODED, PApplet.UP);
        }
        assertEquals(2, sketch.screen.height / sign(0).diameter);
    }

    @Test
    public void numberKeysRebuildTheGridInThatTypeAndFourDrawsAsOne() {
        int[] circles = cellOfSign0(0, 300);
        press('2', '2');
        assertEquals(2, sign(0).type);
        int[] squares = cellOfSign0(0, 300);
        press('3', '3');
        assertEquals(3, sign(0).type);
        assertFalse(Arrays.equals(squares, cellOfSign0(0, 300)));
        press('4', '4');
        int[] four = cellOfSign0(0, 300);
        press('1', '1');
        assertEquals(1, sign(0).type);
        assertFalse(Arrays.equals(circles, squares));
        // Type 4 must give the same pixels as type 1.
        assertArrayEquals(four, cellOfSign0(0, 300));
    }

    @Test
    public void spaceTogglesBeatImpactsAtTheMousePosition() {
        sketch.mouseX = 321;
        sketch.mouseY = 123;
        // No beat impact may appear in the first second before space is pressed.
        assertFalse(framesUntil(1000, () -> !sketch.impactManager.impacts.isEmpty()));
        press(' ', ' ');
        assertTrue(framesUntil(5000, () -> !sketch.impactManager.impacts.isEmpty()));
        assertEquals(321, impact(0).startX, 0);
        assertEquals(123, impact(0).startY, 0);
    }

    @Test
    public void enterTogglesLevelDrivenSoundTransformers() {
        press(PApplet.ENTER, PApplet.ENTER);
        // With level-driven transformers on, the value has to rise above 0.05 within five seconds
        // of sketch time.
        assertTrue(framesUntil(5000, () -> sign(0).soundTransformer > 0.05f));
        press(PApplet.ENTER, PApplet.ENTER);
        for (int i = 0; i < 11; i++) {
            frame();
        }
        // Eleven frames after switching off, the value is back at 0.05.
        assertEquals(0.05f, sign(0).soundTransformer, 0.001f);
    }

    @Test
    public void stopClosesThePlayerAndTheSketch() throws InterruptedException {
        sketch.stop();
        Thread.sleep(200);
        // If the position stays the same across 300 ms, the player has stopped.
        int position = sketch.audioPlayer.position();
        Thread.sleep(300);
        assertEquals(position, sketch.audioPlayer.position());
        assertTrue(sketch.finished);
    }

    @Test
    public void ringReachesSignsAtItsRadiusAndTheLimiterStopsThemAtOne() {
        sketch.impactManager.newImpact(0, 0);
        // Moving the start back 1000 ms ages the impact by one second, so its ring radius is half
        // of 1.2 screen widths, for example 1152 on a 1920-wide screen.
        impact(0).startMillis -= 1000;
        float radius = sketch.screen.width * 1.2f * 0.5f;
        sketch.impactManager.simulateAllImpacts();
        int count = sketch.permutationManager.signs.size();
        int reached = 0;
        for (int i = 0; i < count; i++) {
            VJ_TOOL3.Sign s = sign(i);
            // A sign counts as reached when its centre lies within one diameter of the ring.
            boolean inRing = Math.abs(PApplet.dist(s.x, s.y, 0, 0) - radius) < s.diameter;
            reached += inRing ? 1 : 0;
            assertEquals(inRing ? 0.2f : 0f, s.collisionTransformer, 0.001f);
            // Each sign is set to 1 so that the next pass shows whether the limiter caps growth at
            // 1.
            s.collisionTransformer = 1;
        }
        assertTrue(reached > 0);
        sketch.impactManager.simulateAllImpacts();
        assertEquals(count, collisionSum(), 0.01f);
        press('l', 'L');
        sketch.impactManager.simulateAllImpacts();
        // Pressing L turns the limiter off, so each reached sign grows by 0.2 above 1.
        assertEquals(count + reached * 0.2f, collisionSum(), 0.01f);
    }

    float collisionSum() {
        float sum = 0;
        for (int i = 0; i < sketch.permutationManager.signs.size(); i++) {
            sum += sign(i).collisionTransformer;
        }
        return sum;
    }

    @Test
    public void focusedImpactGrowsOnlyTheSignUnderItByTheNormedTime() {
        press('f', 'F');
        clickOn(sign(5));
        // Half a second of age gives 0.25 on the sign under a focused impact, while its neighbours
        // stay at zero.
        impact(0).startMillis -= 500;
        sketch.impactManager.simulateAllImpacts();
        assertEquals(0.25f, sign(5).collisionTransformer, 0.01f);
        assertEquals(0f, sign(4).collisionTransformer + sign(6).collisionTransformer, 0);
        sign(5).collisionTransformer = 1;
        sketch.impactManager.simulateAllImpacts();
        assertEquals(1f, sign(5).collisionTransformer, 0);
        press('l', 'L');
        sketch.impactManager.simulateAllImpacts();
        // With the limiter off, the capped 1 grows by the same 0.25 to 1.25.
        assertEquals(1.25f, sign(5).collisionTransformer, 0.01f);
    }

    @Test
    public void collisionTransformerDecaysATenthAFrameDownToZero() {
        sign(0).collisionTransformer = 0.25f;
        frame();
        // The value falls by 0.1 each frame, from 0.25 to 0.15 to 0.05, and is then clamped at 0
        // rather than going to -0.05.
        assertEquals(0.15f, sign(0).collisionTransformer, 0.001f);
        frame();
        frame();
        assertEquals(0f, sign(0).collisionTransformer, 0);
    }

    @Test
    public void mouseDegreeIsClockwiseFromStraightUp() {
        VJ_TOOL3.Sign s = sign(0);
        sketch.mouseX = 500;
        sketch.mouseY = 200;
        // The mouse is at (500, 200), so a sign directly below it gives 0, one to its left gives
        // 90, one above gives 180 and one to its right gives 270.
        assertEquals(0f, s.getMouseDegree(500, 300), 0.01f);
        assertEquals(90f, s.getMouseDegree(400, 200), 0.01f);
        assertEquals(180f, s.getMouseDegree(500, 100), 0.01f);
        assertEquals(270f, s.getMouseDegree(600, 200), 0.01f);
        assertEquals(359f, s.getMouseDegree(501.745f, 299.985f), 0.01f);
    }

    @Test
    public void finishedImpactsAreDroppedAndLiveOnesKept() {
        sketch.impactManager.newImpact(10, 10);
        sketch.impactManager.newImpact(20, 20);
        sketch.impactManager.newImpact(30, 30);
        // Two of the impacts are aged 3000 ms; the first pass still keeps all three, and only the
        // second pass drops the old ones, leaving the impact started at x 30.
        impact(0).startMillis -= 3000;
        impact(1).startMillis -= 3000;
        sketch.impactManager.simulateAllImpacts();
        assertEquals(3, sketch.impactManager.impacts.size());
        sketch.impactManager.simulateAllImpacts();
        assertEquals(1, sketch.impactManager.impacts.size());
        assertEquals(30f, impact(0).startX, 0);
    }
}
