/*
 * Drives SatelliteController in-process against a per-test temporary directory and checks its
 * fields and the report files it writes there. startSketch points user.home and user.dir at that
 * directory before building the sketch, because setup() reads saved state from it. newSketch
 * stands in for the Processing launcher, and a second call in the same test starts a sketch that
 * reloads whatever the first one saved. press copies the launcher's habit of setting keyCode
 * before calling keyPressed, and the tests then call processCommand and the per-frame methods
 * directly instead of running draw().
 */
import static org.junit.jupiter.api.Assertions.*;

import interfascia.GUIEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Each job of the sketch, run through its own methods with the home and the sketch folder in a
// temporary directory. No window is opened: setup() draws into an off-screen image.
class SatelliteControllerTest {

  /**
   * JUnit creates a new directory for each test method, so no saved .state or report file carries
   * over between tests.
   */
  @TempDir
  Path dir;

  SatelliteController sketch;

  @BeforeEach
  void startSketch() {
    // These must be set before newSketch runs, since sketchPath() and setup() read them to find
    // the folder that read() later looks in.
    System.setProperty("user.home", dir.toString());
    System.setProperty("user.dir", dir.toString());
    sketch = newSketch();
  }

  /**
   * The sketch is not started through PApplet.main, so the fields the launcher would normally fill
   * are set by hand here.
   */
  SatelliteController newSketch() {
    SatelliteController s = new SatelliteController();
    s.width = 600;
    s.height = 600;
    // Off-screen graphics in the sketch's own size and default colours stand in for the window's.
    // createGraphics asks the current g whether it is OpenGL, so a bare one is set first.
    s.g = new PGraphics();
    s.g = s.createGraphics(600, 600);
    // The frame is opened before setup() so that setup()'s drawing calls have a target.
    s.g.beginDraw();
    // PApplet.main fixes the sketch folder before setup(); here it is read from user.dir.
    s.sketchPath();
    // setup() restores any .state already in the directory, which stateIsRestoredByTheNextStart
    // relies on.
    s.setup();
    return s;
  }

  List<String> read(String name) throws Exception {
    return Files.readAllLines(dir.resolve(name));
  }

  /**
   * The key handler reads the keyCode field rather than taking an argument, so the field is set
   * first; key itself is left unset.
   */
  void press(int keyCode) {
    sketch.keyCode = keyCode;
    sketch.keyPressed();
  }

  @Test
  void fieldSendsItsTextOnEnterAndOnSend() throws Exception {
    // Click the field, type "bat" and press Enter, as the operator does.
    sketch.controller.mouseEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 200, 570, PApplet.LEFT, 1));
    // Each TYPE event is inserted at the field's cursor, which the click at (200, 570) gave the
    // keyboard; the lowercase text still reaches the battery report.
    for (char c : "bat".toCharArray()) {
      sketch.controller.keyEvent(new KeyEvent(null, 0, KeyEvent.TYPE, 0, c, 0));
    }
    // Enter fires "Completed", which sends the text and clears the field.
    sketch.controller.keyEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, PApplet.ENTER, PApplet.ENTER));
    assertEquals(List.of("Battery Level: 100%"), read("battery.txt"));
    assertEquals("", sketch.commandField.getValue());

    sketch.commandField.setValue("ftl");
    // The press at (400, 570) hits the send button, whose "Clicked" sends whatever setValue left
    // in the field.
    sketch.controller.mouseEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 400, 570, PApplet.LEFT, 1));
    assertEquals(List.of("Fuel Level: 90%"), read("fuel.txt"));
    assertEquals("", sketch.commandField.getValue());

    sketch.commandField.setValue("tmp");
    // A message other than the two the sketch handles neither sends nor clears the field.
    sketch.actionPerformed(new GUIEvent("Changed"));
    assertFalse(new File(dir.toFile(), "temperatures.txt").exists());
    assertEquals("tmp", sketch.commandField.getValue());
  }

  @Test
  void arrowsAndBackspaceEditTheField() {
    sketch.commandField.setValue("bxat");
    sketch.commandField.setCursorPosition(4);
    // Trace: the cursor goes from 4 to 2, so BACKSPACE deletes the 'x' at index 1, giving "bat"
    // with the cursor at 1.
    press(PApplet.LEFT);
    press(PApplet.LEFT);
    press(PApplet.BACKSPACE);
    assertEquals("bat", sketch.commandField.getValue());
    assertEquals(1, sketch.commandField.getCursorPosition());
    press(PApplet.RIGHT);
    assertEquals(2, sketch.commandField.getCursorPosition());

    // At either end the cursor stops, and BACKSPACE at the start deletes nothing.
    press(PApplet.RIGHT);
    press(PApplet.RIGHT);
    // From 2, two RIGHT presses would reach 4, but the cursor stops at the text length of 3.
    assertEquals(3, sketch.commandField.getCursorPosition());
    sketch.commandField.setCursorPosition(0);
    press(PApplet.LEFT);
    press(PApplet.BACKSPACE);
    assertEquals(0, sketch.commandField.getCursorPosition());
    assertEquals("bat", sketch.commandField.getValue());
  }

  @Test
  void reportsWriteTheCurrentState() throws Exception {
    sketch.fuelLevel = 0.5f;
    sketch.batteryLevel = 0.25f;
    sketch.fuelTankTemp = 1;
    sketch.fuelPipeTemp = 0;
    // Each report writes only its own file, so the order of the four commands does not matter.
    sketch.processCommand("FTL");
    sketch.processCommand("TMP");
    sketch.processCommand("BAT");
    sketch.processCommand("RAD");
    assertEquals(List.of("Fuel Level: 50%"), read("fuel.txt"));
    // With these values, a tank value of 1 reads as 4.0°C and a pipe value of 0 reads as -21.0°C.
    assertEquals(List.of("Tank: 4.0°C", "Pipe: -21.0°C"), read("temperatures.txt"));
    assertEquals(List.of("Battery Level: 25%"), read("battery.txt"));

    // At orbit angle 0 the satellite marker sits 200 pixels below the centre.
    BufferedImage scan = ImageIO.read(dir.resolve("radarscan.png").toFile());
    assertEquals(600, scan.getWidth());
    // The mask drops the alpha byte so that only the colour is compared; (300, 500) is the centre
    // (300, 300) moved 200 pixels down.
    assertEquals(0xFFFFFF, scan.getRGB(300, 500) & 0xFFFFFF);
  }

  @Test
  void yawAndPitchTurnHalfADegreeAFrameWhileThrustersCanFire() {
    sketch.processCommand("YAW2");
    sketch.processCommand("PIT-1");
    for (int i = 0; i < 6; i++) {
      // Six frames at half a degree cover the four frames the 2° yaw needs and the two frames the
      // 1° pitch needs.
      sketch.updateAngles();
    }
    assertEquals(PApplet.radians(2), sketch.orientAngle, 1e-5);
    assertEquals(-PApplet.radians(1), sketch.spinAngle, 1e-5);
    assertEquals(0, sketch.yawRemaining);
    assertEquals(0, sketch.pitchRemaining);

    // An empty tank, or a tank or pipe below 2°C, holds every manoeuvre.
    float[][] blocked = { { 0, 1, 1 }, { 0.9f, 0.9f, 1 }, { 0.9f, 1, 0.9f } };
    for (float[] levels : blocked) {
      // A fresh sketch for each row, so one blocked case cannot leave angles or a pending move
      // behind for the next.
      SatelliteController s = newSketch();
      s.fuelLevel = levels[0];
      s.fuelTankTemp = levels[1];
      s.fuelPipeTemp = levels[2];
      s.processCommand("YAW10");
      s.updateAngles();
      assertEquals(0, s.orientAngle);
      // The pending yaw stays at 10, so the move waits instead of being dropped.
      assertEquals(10, s.yawRemaining);
    }
  }

  @Test
  void switchesSetTheirStateAndIgnoreMalformedCommands() throws Exception {
    sketch.processCommand("GYR1");
    for (int i = 0; i < 500; i++) {
      // GYR1 keeps the gyroscope on for exactly 500 countdown calls; the 501st call turns it off.
      sketch.countDownGyro();
    }
    assertTrue(sketch.gyroscopeOn);
    sketch.countDownGyro();
    assertFalse(sketch.gyroscopeOn);

    // At alignment 0.5 the sun neither warms nor cools, so only the heaters act.
    sketch.alignmentWithSun = 0.5f;
    sketch.fuelTankTemp = 0.5f;
    sketch.fuelPipeTemp = 0.5f;
    sketch.processCommand("FTH1");
    sketch.recalculateTemperatures();
    // One heater step adds 0.001 to its own temperature and takes 0.001 from the battery.
    assertEquals(0.501f, sketch.fuelTankTemp, 1e-6);
    assertEquals(0.5f, sketch.fuelPipeTemp, 1e-6);
    assertEquals(0.999f, sketch.batteryLevel, 1e-6);
    sketch.processCommand("FTH0");
    sketch.processCommand("FPH1");
    sketch.recalculateTemperatures();
    assertEquals(0.501f, sketch.fuelTankTemp, 1e-6);
    // Only the pipe heater is on now, so the tank keeps its 0.501 and the battery falls by one
    // more step.
    assertEquals(0.501f, sketch.fuelPipeTemp, 1e-6);
    assertEquals(0.998f, sketch.batteryLevel, 1e-6);

    sketch.processCommand("SCI0");
    assertFalse(sketch.scienceSensorsOn);
    sketch.processCommand("SCI1");
    assertTrue(sketch.scienceSensorsOn);

    // Every command saves the state, so an unchanged file means nothing changed.
    List<String> before = read(".state");
    // A missing digit, a non-digit, an out-of-range digit and an unknown prefix each leave the
    // state file untouched.
    for (String command : new String[] { "GYR", "GYRX", "FPH2", "SCI", "XYZ1" }) {
      sketch.processCommand(command);
      assertEquals(before, read(".state"), command);
    }
  }

  @Test
  void sunReacquisitionRollsAwayWithoutGyroAndReturnsWithIt() {
    sketch.processCommand("ESR");
    // The 1000-step bound only guards against a loop that never ends; the condition exits as soon
    // as reacquisition finishes.
    for (int i = 0; i < 1000 && sketch.reacquiringSun; i++) {
      sketch.updateAngles();
      sketch.tryToReacquireSun();
    }
    assertFalse(sketch.reacquiringSun);
    assertFalse(sketch.pointAway);
    assertEquals(0.005f, sketch.spinSpeed);
    assertTrue(sketch.orientAngle >= 1.45f && sketch.orientAngle <= 1.55f);
    assertFalse(sketch.canThrustersFire());

    // With the gyro, an angle below PI turns back down and one above PI turns up through 2π.
    SatelliteController s = newSketch();
    s.orientAngle = 0.5f;
    s.spinAngle = 4;
    s.spinSpeed = 0.005f;
    s.processCommand("GYR1");
    s.processCommand("ESR");
    for (int i = 0; i < 1000 && s.reacquiringSun; i++) {
      // Angles are not advanced here; tryToReacquireSun alone moves orientation and spin to 0.
      s.tryToReacquireSun();
    }
    assertFalse(s.reacquiringSun);
    assertEquals(0, s.spinSpeed);
    assertEquals(0, s.spinAngle);
    assertEquals(0, s.orientAngle);
  }

  @Test
  void deepSpaceFileRunsItsLinesAndIsDeleted() throws Exception {
    // The lines are run as commands in file order, and lowercase is accepted as it is from the
    // field.
    Files.write(dir.resolve("deepspace"), List.of("bat", "sci0"));
    sketch.processDeepSpaceMessages();
    assertEquals(List.of("Battery Level: 100%"), read("battery.txt"));
    assertFalse(sketch.scienceSensorsOn);
    assertFalse(Files.exists(dir.resolve("deepspace")));
  }

  @Test
  void stateIsRestoredByTheNextStart() {
    // No saved file: the defaults stand.
    assertEquals(0.9f, sketch.fuelLevel);
    assertTrue(sketch.scienceSensorsOn);

    sketch.orientAngle = 1;
    sketch.spinAngle = 2;
    sketch.spinSpeed = 0.005f;
    sketch.fuelLevel = 0.3f;
    sketch.fuelTankTemp = 0.4f;
    sketch.fuelPipeTemp = 0.6f;
    sketch.batteryLevel = 0.7f;
    sketch.gyroscopeOn = true;
    sketch.tankHeaterOn = true;
    sketch.pipeHeaterOn = true;
    sketch.scienceSensorsOn = false;
    // This writes .state into the temporary directory, which the next sketch's setup() reads back.
    sketch.saveState();

    SatelliteController s = newSketch();
    assertEquals(1, s.orientAngle);
    assertEquals(2, s.spinAngle);
    assertEquals(0.005f, s.spinSpeed);
    assertEquals(0.3f, s.fuelLevel);
    assertEquals(0.4f, s.fuelTankTemp);
    assertEquals(0.6f, s.fuelPipeTemp);
    assertEquals(0.7f, s.batteryLevel);
    assertTrue(s.gyroscopeOn);
    assertTrue(s.tankHeaterOn);
    assertTrue(s.pipeHeaterOn);
    assertFalse(s.scienceSensorsOn);
  }

  @Test
  void controlShiftRResetsAndPlainRDoesNot() {
    sketch.fuelLevel = 0.1f;
    press(PApplet.CONTROL);
    press(PApplet.SHIFT);
    // 82 is the key code of R; CONTROL and SHIFT stay held from the two earlier presses.
    press(82);
    assertEquals(0.9f, sketch.fuelLevel);

    sketch.fuelLevel = 0.1f;
    sketch.keyCode = PApplet.CONTROL;
    // Releasing CONTROL clears its held flag, so R with only SHIFT held no longer resets.
    sketch.keyReleased();
    press(82);
    assertEquals(0.1f, sketch.fuelLevel);
  }

  @Test
  void simulationFollowsTheSun() {
    sketch.calculateAlignmentWithSun();
    // The default orientation of 0 faces the sun fully; an orientation of PI gives an alignment of
    // 0.
    assertEquals(1, sketch.alignmentWithSun, 1e-6);
    sketch.orientAngle = PApplet.PI;
    sketch.calculateAlignmentWithSun();
    assertEquals(0, sketch.alignmentWithSun);

    // In the dark the fuel cools, and science drains the battery once the panels cut out.
    sketch.batteryLevel = 0.5f;
    sketch.drainBatteryIfScienceOn();
    sketch.recalculateTemperatures();
    // In the dark, science costs 0.0015 of battery per call and the tank cools by 0.00004.
    assertEquals(0.4985f, sketch.batteryLevel, 1e-6);
    assertEquals(1 - 0.00004f, sketch.fuelTankTemp, 1e-6);
    sketch.scienceSensorsOn = false;
    sketch.drainBatteryIfScienceOn();
    assertEquals(0.4985f, sketch.batteryLevel, 1e-6);

    // In light the battery charges and the fuel warms.
    sketch.alignmentWithSun = 1;
    sketch.scienceSensorsOn = true;
    sketch.rechargeBattery();
    sketch.drainBatteryIfScienceOn();
    sketch.recalculateTemperatures();
    // In full light the battery gains 1/3000 per recharge and the science drain adds nothing, so
    // the net change is exactly 1/3000.
    assertEquals(0.4985f + 1 / 3000f, sketch.batteryLevel, 1e-6);
    assertEquals(1, sketch.fuelTankTemp, 1e-6);
  }

  @Test
  void badManoeuvreValuesCancelThePendingMove() {
    sketch.processCommand("YAW45");
    // A non-integer value cancels the pending 45 instead of being ignored, and a bare "pit" does
    // the same for pitch.
    sketch.processCommand("YAW1.5");
    assertEquals(0, sketch.yawRemaining);
    sketch.processCommand("PIT30");
    sketch.processCommand("pit");
    assertEquals(0, sketch.pitchRemaining);
  }

  @Test
  void anglesWrapIntoOneTurn() {
    sketch.orbitAngle = PApplet.TWO_PI + 0.5f;
    sketch.spinAngle = -0.5f;
    sketch.orientAngle = -0.25f;
    // Each angle is brought into [0, 2π): 2π + 0.5 becomes 0.5, and -0.5 becomes 2π - 0.5.
    sketch.wrapAroundRotationAngles();
    assertEquals(0.5f, sketch.orbitAngle, 1e-5);
    assertEquals(PApplet.TWO_PI - 0.5f, sketch.spinAngle, 1e-5);
    assertEquals(PApplet.TWO_PI - 0.25f, sketch.orientAngle, 1e-5);
  }
}
