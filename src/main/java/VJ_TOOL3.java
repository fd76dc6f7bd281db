/*
 * A Processing sketch that fills the screen with a grid of signs that turn toward the mouse and
 * swell in response to clicks, audio beats and sound level. setup builds the grid through
 * PermutationManager, loops an MP3 and creates a BeatDetect. Each draw frame draws every Sign,
 * advances every live Impact, and then may spawn an impact on a beat onset or raise each sign's
 * soundTransformer from the player's level. Impacts and sound push the two transformer fields on
 * each Sign up, and Sign.draw pulls them back down every frame. Keys toggle the detection modes,
 * switch sign type, resize the grid and set the impact flags.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;

import java.util.ArrayList;

import processing.core.PApplet;

public class VJ_TOOL3 extends PApplet {

    PermutationManager permutationManager;
    ImpactManager impactManager;

    Minim minim;
    AudioPlayer audioPlayer;

    BeatDetect beat;

    /**
     * Toggled by space and ENTER; both start off, so until a key is pressed only mouse clicks
     * create impacts.
     */
    Boolean beatDetection = false;
    Boolean levelDetection = false;

    AudioInput audioInput;

    public void setup() {

        size(screen.width, screen.height);
        smooth();

        permutationManager = new PermutationManager();
        permutationManager.setUpPermutation();
        impactManager = new ImpactManager();

        //sound
        minim = new Minim(this);
        audioPlayer = minim.loadFile("sounds/LK3D.mp3");
        audioInput = minim.getLineIn();
        audioPlayer.loop();

        //beat detection config
        beat = new BeatDetect();

    }


    public void draw() {

        background(255);
        noCursor();

        // Signs are drawn before impacts are simulated, so collision values added this frame show
        // on the next frame, after that frame's 0.1 decay.
        permutationManager.drawSigns();
        impactManager.simulateAllImpacts();

        // Runs every frame whatever the flag says, analysing the player's mixed buffer, so isOnset
        // below reflects the current frame.
        beat.detect(audioPlayer.mix);
        // checks for beats, if so, calls for a new impact
        if (beat.isOnset() && beatDetection) {
            impactManager.newImpact(mouseX, mouseY);
        }

        // sound level analysis
        if (levelDetection) {
            for (int i = 0; i < permutationManager.signs.size(); i++) {
                Sign sign = (Sign) permutationManager.signs.get(i);
                // The two channel levels are summed and mapped from 0..2 to 0..1; doubling that is
                // only the trigger, and the stored value is not doubled. Example: levels 0.3 and
                // 0.3 give 0.3, 0.6 beats a rested 0.1, so soundTransformer becomes 0.3; the next
                // frame's decay drops it to 0.2 and the same level lifts it back to 0.3.
                if (norm(audioPlayer.left.level() + audioPlayer.right.level(), 0, 2) * 2 > sign.soundTransformer) {
                    sign.soundTransformer = norm(audioPlayer.left.level() + audioPlayer.right.level(), 0, 2);
                }
            }
        }


    }


    public void keyPressed() {
        // Arrow keys arrive through keyCode, while the character switch below handles letters,
        // digits, space and ENTER.
        switch (keyCode) {
            case UP:
                // up arrow
                permutationManager.zoomIn();
                break;
            case DOWN:
                // down arrow
                permutationManager.zoomOut();
                break;
        }

        switch (key) {
            case ' ':
                beatDetection = !beatDetection;
                break;
            case '1':
                setSignType(1);
                break;
            case '2':
                setSignType(2);
                break;
            case '3':
                setSignType(3);
                break;
            case '4':
                // Sign.draw has no case 4 and falls back to type 1's drawing.
                setSignType(4);
                break;
            case 'f':
                // The flags live on the manager and are copied into every live impact each frame,
                // so toggling also changes impacts already running.
                impactManager.focusedImpact = !impactManager.focusedImpact;
                break;
            case 'l':
                impactManager.limiter = !impactManager.limiter;
                break;
            case ENTER:
                levelDetection = !levelDetection;
                break;
        }
    }

    public void setSignType(int currentSignType) {
        permutationManager.currentSignType = currentSignType;
        // Rebuilding replaces every Sign, so any raised collision or sound values are lost.
        permutationManager.setUpPermutation();
    }

    public void mousePressed() {
        impactManager.newImpact(mouseX, mouseY);
    }

    public void stop() {
        audioPlayer.close();
        minim.stop();
        // this closes the Processing sketch
        super.stop();
    }

    /**
     * One expanding hit started by a click or a beat, which lasts maxAnimationLength milliseconds
     * and raises the collisionTransformer of signs it reaches.
     */
    class Impact {

        float startMillis;
        float startX;
        float startY;
        float diameter;
        float maxAnimationLength = 2000;
        float currentAnimationLength = 0;
        float normedAnimationTime;
        float impactRadius = 0;
        float collisionStartDiameter;

        /**
         * Defaults only; ImpactManager overwrites both before every simulate call.
         */
        Boolean limiter = true;
        Boolean focusedImpact = false;


        Impact(float startX, float startY) {
            this.startMillis = millis();
            this.startX = startX;
            this.startY = startY;
        }

        public void simulate() {

            // calculate on which point the animation is + limiting it
            currentAnimationLength = millis() - startMillis;
            // Clamping caps normedAnimationTime at 1; once the length reaches 2000 ms the manager
            // drops the impact on its next pass.
            if (currentAnimationLength > maxAnimationLength) {
                currentAnimationLength = maxAnimationLength;
            }
            normedAnimationTime = norm(currentAnimationLength, 0, maxAnimationLength);

            // raises the collision transformer of the signs hit by the impact
            for (int j = 0; j < permutationManager.signs.size(); j++) {
                Sign sign = (Sign) permutationManager.signs.get(j);
                float dist = dist(sign.x, sign.y, startX, startY);
                // The ring grows linearly to 1.2 screen widths over the animation; on a 1920 px
                // screen, 1000 ms in gives 0.5 and a radius of 1152 px.
                impactRadius = screen.width * 1.2f * normedAnimationTime;
                if (focusedImpact) {
                    // only the sign under the impact point changes
                    //with limiter, the collision transformer is not raised beyond one
                    if (dist < sign.diameter / 2) {
                        // The limiter is checked before adding, so a value can pass 1 once, for
                        // example 0.9 plus 0.5 gives 1.4.
                        if (!limiter || !(sign.collisionTransformer >= 1.0f)) {
                            // Adds the normed time, so the sign under the point grows faster as
                            // the 2 seconds run on.
                            sign.collisionTransformer += normedAnimationTime;
                        }
                    }
                } else {
                    // change signs reached by the expanding impact ring
                    //with limiter signs stop animation at scale value one and stay on it
                    if ((dist - sign.diameter < impactRadius) && !(impactRadius > dist + sign.diameter)) {
                        if (!limiter || !(sign.collisionTransformer >= 1.0f)) {
                            sign.collisionTransformer += 0.2f;
                        }
                    }
                }
            }

        }

    }

    /**
     * Keeps the live impacts and the limiter and focus flags that are pushed into each of them.
     */
    class ImpactManager {

        ArrayList impacts = new ArrayList();
        Boolean limiter = true;
        Boolean focusedImpact = false;

        public void ImpactManager() {

        }

        public void simulateAllImpacts() {

            Impact impact;

            for (int i = 0; i < impacts.size(); i++) {
                impact = (Impact) impacts.get(i);
                impact.limiter = limiter;
                impact.focusedImpact = focusedImpact;
                // The end test uses the length from the previous simulate, so a new impact (length
                // 0) is simulated at least once; after a removal i is stepped back so the element
                // that shifted into slot i is not skipped.
                if (impact.currentAnimationLength >= impact.maxAnimationLength) {
                    impacts.remove(i);
                    i--;
                } else {
                    impact.simulate();
                }
            }
        }

        public void newImpact(float x, float y) {

            Impact impact = new Impact(x, y);
            impacts.add(impact);
        }
    }

    /**
     * Lays out the grid of signs for the current diameter and sign type and draws them.
     */
    class PermutationManager {

        int signDiameter = 150;
        // types can be 1,2,3 or 4
        int currentSignType = 1;
        ArrayList signs = new ArrayList();

        public void setUpPermutation() {

            //total amount of rows and columns
            int columns = screen.width / signDiameter;
            int rows = screen.height / signDiameter;

            // gaps between horizontal and vertical signs
            int horizontalGap = (screen.width - columns * signDiameter) / max(columns - 2, 1);
            int verticalGap = (screen.height - rows * signDiameter) / max(rows - 2, 1);


            //initialize ArrayList
            int posX;
            int posY;
            // A new list replaces the old one, so Impact and draw loops read the rebuilt signs on
            // their next pass.
            signs = new ArrayList();
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    posX = signDiameter / 2 + column * (signDiameter + horizontalGap);
                    posY = signDiameter / 2 + row * (signDiameter + verticalGap);
                    Sign sign = new Sign(posX, posY, signDiameter, currentSignType);
                    signs.add(sign);
                }
            }
        }

        public void zoomIn() {
            // Growth has no upper bound; past the screen size the grid becomes empty.
            signDiameter += 5;
            setUpPermutation();
        }

        public void zoomOut() {
            // The 5 px floor keeps the diameter above zero, which the column and row divisions in
            // setUpPermutation need.
            signDiameter = max(signDiameter - 5, 5);
            setUpPermutation();
        }

        public void drawSigns() {
            for (int i = 0; i < signs.size(); i++) {
                Sign sign = (Sign) signs.get(i);
                sign.draw();
            }
        }
    }


    class Sign {

        int x;
        int y;
        int type;
        int diameter;
        /**
         * collisionTransformer rests at 0 and soundTransformer at 0.05, each lowered by 0.1 per
         * frame in draw.
         */
        float collisionTransformer = 0;
        float soundTransformer = 0.1f;

        //constructor
        Sign(int x, int y, int diameter, int type) {
            this.x = x;
            this.y = y;
            this.diameter = diameter;
            this.type = type;

        }

        /**
         * atan2 gives -180..180 with 0 pointing right and screen y down; adding 90 turns "mouse
         * straight up" into 0, and values below -90 get 450 to wrap, so results fall in 0..360.
         * Example: mouse to the left gives 180 then 270; up-left gives -135 then 315.
         */
        public float getMouseDegree(float x, float y) {
            float degrees = degrees(atan2(mouseY - y, mouseX - x));
            float degree;
            if (degrees < 0) {
                if (degrees >= -90) {
                    degree = degrees + 90;
                } else {
                    degree = degrees + 450;
                }
            } else {
                degree = degrees + 90;
            }
            return degree;
        }

        public float getMouseDistance(float x, float y) {
            return dist(x, y, mouseX, mouseY);
        }

        public void draw() {

            // withdrawn the sign transform and sound transform values
            bringDownCollisionTransformer();
            bringDownSoundTransformer();

            // Mouse distance scaled by screen width, so 960 px on a 1920 px screen gives 0.5;
            // diagonal distances can exceed 1.
            float norm = norm(getMouseDistance(x, y), 0, screen.width);

            //switch and directly call one of the drawing methods
            switch (type) {
                case 1:
                    drawSignType1(norm);
                    break;
                case 2:
                    drawSignType2(norm);
                    break;
                case 3:
                    drawSignType3(norm);
                    break;
                default:
                    drawSignType1(norm);
                    break;
            }
        }

        public void drawSignType1(float normDistance) {

            pushMatrix();
            translate(x, y);
            pushMatrix();
            // Rotating by this angle turns local negative y toward the mouse, so the negative y
            // offsets below shift the inner circles toward the cursor, further as the distance
            // grows.
            rotate(radians(getMouseDegree(x, y)));
            pushMatrix();
            // At rest this is 0.5; it reaches 1.0 when collisionTransformer is 0.75.
            scale(0.5f + collisionTransformer / 1.5f);

            // x value is always zero, y must be changed to stay where it is
            // mouseDistance is translated into 1 (max) and 0 (min) for easier calculation
            pushMatrix();
            // The extra push limits the sound scale to the outer black and white pair; at the 0.05
            // floor they draw at 0.075 of their size.
            scale(1.5f * soundTransformer);
            stroke(0);
            fill(0);
            ellipse(0, 0, diameter * 0.95f, diameter * 0.95f);

            stroke(0);
            fill(255);
            ellipse(0, -(normDistance) * diameter * 0.01f, diameter * 0.85f - diameter * normDistance * 0.05f, diameter * 0.85f - diameter * normDistance * 0.05f);
            popMatrix();

            stroke(0);
            fill(0);
            ellipse(0, -(normDistance) * diameter * 0.045f, diameter * 0.33f + diameter * normDistance * 0.53f, diameter * 0.33f + diameter * normDistance * 0.53f);

            stroke(0);
            fill(255);
            ellipse(0, -(normDistance) * diameter * 0.2f, diameter * 0.4f + diameter * normDistance * 0.1f, diameter * 0.4f + diameter * normDistance * 0.1f);

            pushMatrix();
            scale(1 + soundTransformer);
            stroke(0);
            fill(0);
            ellipse(0, -(normDistance) * diameter * 0.28f, diameter * 0.15f + diameter * normDistance * 0.2f, diameter * 0.15f + diameter * normDistance * 0.2f);
            popMatrix();

            popMatrix();
            popMatrix();
            popMatrix();
        }

        public void drawSignType2(float normDistance) { //pre normed mouse distance value

            // translate
            pushMatrix();
            translate(x, y);

            // rotate black square
            pushMatrix();
            rotate(radians(getMouseDegree(x, y)));

            //scale black square
            pushMatrix();
            scale(1 + collisionTransformer / 2);

            // draw black square
            stroke(0);
            fill(0);
            rect(0, 0, diameter * 0.5f, diameter * 0.5f);
            popMatrix();
            popMatrix();

            // rotate white inner square
            pushMatrix();
            rotate(radians(getMouseDegree(x, y)));

            pushMatrix();
            scale(1 + collisionTransformer / 2);
            pushMatrix();
            // The resting floor of 0.05 is below 0.08, so at rest the inner square is snapped to
            // 0.01 and drawn black; the write persists into the field until the next decay resets
            // it to the floor.
            if (soundTransformer < 0.08f) {
                soundTransformer = 0.01f;
                fill(0);
            } else {
                fill(255);
            }
            scale(soundTransformer * 1.5f);
            stroke(0);
            rect(0, 0, diameter * 0.6f, diameter * 0.6f);
            popMatrix();
            popMatrix();

            popMatrix();
            popMatrix();

        }


        public void drawSignType3(float normDistance) { //pre normed mouse distance value

            // translate to middle point
            pushMatrix();
            translate(x, y);

            // rotate black direction looking triangle
            pushMatrix();
            rotate(radians(90 + getMouseDegree(x, y))); // 90 for direction depending inner triangles

            // scale black upper back triangle
            pushMatrix();
            scale(0.55f + collisionTransformer * 0.5f);
            stroke(255);
            // The stroke weight is not restored afterwards, so 8 stays in effect for the shapes
            // drawn after it.
            strokeWeight(8);
            fill(0);
            triangle(0, 0, diameter * 0.5f, diameter, diameter, 0);
            popMatrix();
            popMatrix();

            pushMatrix();
            rotate(radians(90 + getMouseDegree(x, y)));

            pushMatrix();
            // This factor is 0.5 at rest, reaches zero at collisionTransformer 1 and turns
            // negative, mirroring the triangle, above that.
            scale(0.5f - collisionTransformer * 0.5f);
            // scale black lower back triangle
            pushMatrix();
            scale(1.3f - soundTransformer * 0.8f);
            stroke(0);
            fill(0);
            triangle(-diameter, -diameter, -diameter * 0.5f, -diameter, -diameter * 0.7f, -diameter * 0.5f);
            popMatrix();
            popMatrix();
            popMatrix();

            // rotate white inner triangle
            pushMatrix();
            rotate(radians(90 + getMouseDegree(x, y)));
            pushMatrix();
            scale(1 + collisionTransformer / 2);

            // scale ijnner triangle
            pushMatrix();
            if (soundTransformer < 0.08f) {
                soundTransformer = 0.01f;
                fill(0);
            } else {
                fill(255);
            }
            scale(soundTransformer * 0.8f);
            stroke(0);
            triangle(0, 0, diameter * 0.5f, diameter, diameter, 0);
            popMatrix();
            popMatrix();
            popMatrix();

            popMatrix();

        }


        /**
         * Called at the start of every Sign.draw; the floor keeps the value from going negative.
         */
        public void bringDownCollisionTransformer() {
            collisionTransformer -= 0.1f;
            if (collisionTransformer < 0) {
                collisionTransformer = 0;
            }
        }

        public void bringDownSoundTransformer() {
            // Reaching zero or below resets the value to 0.05, which is also the resting value the
            // sign types scale from.
            soundTransformer -= 0.1f;
            if (soundTransformer <= 0) {
                soundTransformer = 0.05f; //instad of zero
            }
        }

    }


    static public void main(String[] passedArgs) {
        // Starts the sketch in present mode with a grey surround and no stop button; the last
        // argument names the sketch class to launch.
        String[] appletArgs = new String[]{"--present", "--bgcolor=#666666", "--hide-stop", "VJ_TOOL3"};
        PApplet.main(appletArgs);
    }
}
