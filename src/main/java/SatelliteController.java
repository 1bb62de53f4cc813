/*
 * Simulates a satellite orbiting the sun as a 3D Processing sketch and lets an operator steer it
 * by typed commands. Each frame, draw runs commands read from a "deepspace" file, then advances
 * the angles and wraps them. It recomputes how squarely the solar panel faces the sun, draws the
 * scene and gauges, and updates battery, temperatures and the gyroscope timer. Commands from the
 * text field, the SEND button or the file all go through processCommand, which only sets flags and
 * targets that later frames act on. Any thruster movement advances only while canThrustersFire
 * holds, and state is saved to a ".state" file in the home directory every 60 frames and after
 * each command.
 */
import Jama.Matrix;

import interfascia.GUIController;
import interfascia.GUIEvent;
import interfascia.IFButton;
import interfascia.IFTextField;

import java.io.File;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class SatelliteController extends PApplet{

  // Positional data
  int orbitRadius = 400;
  /**
   * Radians, advanced 0.01 per frame and kept in 0..TWO_PI by wrapAroundRotationAngles.
   */
  float orbitAngle = 0;
  /**
   * Rotation about Z added on top of the orbit rotation; with spinAngle also 0 the panel faces the
   * sun.
   */
  float orientAngle = 0;
  float spinAngle = 0;
  /**
   * Added to spinAngle every frame; tryToReacquireSun sets it to 0.005 when the gyroscope is off,
   * and reacquireSunSomeMore zeroes it.
   */
  float spinSpeed = 0;
  /**
   * Degrees still to turn. Each frame the thrusters can fire, 0.5 degree is applied and
   * subtracted, so "PIT10" takes 20 frames; integer inputs reach exactly 0.
   */
  float pitchRemaining = 0;
  float yawRemaining = 0;
  float maneuveringSpeed = 0.5f;

  // Status levels. Between 0 and 1
  float fuelLevel = 0.9f;
  float fuelTankTemp = 1;
  float fuelPipeTemp = 1;
  float batteryLevel = 1;
  /**
   * Recomputed each frame as cos(spinAngle)·cos(orientAngle), clamped at 0, so it stays in 0..1.
   */
  float alignmentWithSun = 1;

  // Boolean switches
  boolean gyroscopeOn = false;
  boolean tankHeaterOn = false;
  boolean pipeHeaterOn = false;
  boolean scienceSensorsOn = true;

  // Reacquiring Sun state
  boolean reacquiringSun = false;

  // Alignment with the sun below which the solar panels stop supplying power
  float solarPanelCutout = 0.25f;

  /**
   * Set when reacquiring without the gyroscope; updateAngles then turns orientAngle toward about
   * 1.5 radians, which is cos(1.5) ≈ 0.07 alignment, i.e. in shadow.
   */
  boolean pointAway = false;

  /**
   * Newest telemetry lines, capped at 8 by drawTelemetryFeed.
   */
  ArrayList<String> telemetryHistory = new ArrayList<String>();

  /**
   * Modifier state held between keyPressed and keyReleased for the Ctrl/Cmd+Shift+R reset.
   */
  boolean controlDown = false;
  boolean shiftDown = false;
  /**
   * -1 means idle; otherwise frames left before countDownGyro switches the gyroscope off.
   */
  int gyroCountdown = -1;

  GUIController controller;
  IFTextField commandField;

  PImage sun;

  /**
   * width and height here are already the 600x600 set in settings, so the field and button sit on
   * the bottom edge. loadState runs last so saved values override the field defaults.
   */
  public void setup() {
    sun = loadImage("sun.png");
    imageMode(CENTER);

    controller = new GUIController (this);
    commandField = new IFTextField("Command", (width - 260) / 2, height - 40, 210);
    controller.add(commandField);
    commandField.addActionListener(this);

    IFButton sendButton = new IFButton("SEND", width - 215, height - 40, 60, 21);
    controller.add(sendButton);
    sendButton.addActionListener(this);

    loadState();
  }

  /**
   * Restores field defaults only; gyroCountdown and telemetryHistory keep their values, and
   * alignmentWithSun is recomputed on the next frame.
   */
  public void resetEverything() {
    orbitAngle = 0.0f;
    orientAngle = 0.0f;
    spinAngle = 0.0f;
    spinSpeed = 0.0f;
    pitchRemaining = 0.0f;
    yawRemaining = 0.0f;
    fuelLevel = 0.9f;
    fuelTankTemp = 1;
    fuelPipeTemp = 1;
    batteryLevel = 1;
    gyroscopeOn = false;
    tankHeaterOn = false;
    pipeHeaterOn = false;
    scienceSensorsOn = true;
    reacquiringSun = false;
    pointAway = false;
  }

  /**
   * Eleven values, one per line; loadState reads them back by position, so the two orders must
   * match. Orbit angle and remaining pitch/yaw are not stored and start from defaults on launch.
   */
  public void saveState() {
    String list[] = { orientAngle + "", spinAngle + "", spinSpeed + "", fuelLevel + "",
                      fuelTankTemp + "", fuelPipeTemp + "", batteryLevel + "", gyroscopeOn + "",
                      tankHeaterOn + "", pipeHeaterOn + "", scienceSensorsOn + "" };
    saveStrings(System.getProperty("user.home") + File.separator + ".state", list);
  }

  /**
   * loadStrings yields null when no state file exists, in which case the field defaults stay.
   */
  public void loadState() {
    String loaded[] = loadStrings(System.getProperty("user.home") + File.separator + ".state");
    if(loaded != null) {
      orientAngle = parseFloat(loaded[0]);
      spinAngle = parseFloat(loaded[1]);
      spinSpeed = parseFloat(loaded[2]);
      fuelLevel = parseFloat(loaded[3]);
      fuelTankTemp = parseFloat(loaded[4]);
      fuelPipeTemp = parseFloat(loaded[5]);
      batteryLevel = parseFloat(loaded[6]);
      gyroscopeOn = parseBoolean(loaded[7]);
      tankHeaterOn = parseBoolean(loaded[8]);
      pipeHeaterOn = parseBoolean(loaded[9]);
      scienceSensorsOn = parseBoolean(loaded[10]);
    }
  }

  /**
   * Commands run first so they take effect this frame; angles must be wrapped before the alignment
   * is computed, and every gauge and the battery and heat updates read that fresh alignment.
   */
  public void draw() {
    background(0);

    processDeepSpaceMessages();

    updateAngles();
    wrapAroundRotationAngles();
    calculateAlignmentWithSun();

    drawSun();
    drawTelemetryFeed();

    drawBatteryLevelIndicator();
    drawSignalStrengthIndicator();
    drawFuelGauge();
    drawTemperatureGauges();
    drawScienceIndicatorPanel();

    drawOrbitPath();
    drawSatellite();

    if (reacquiringSun) {
      tryToReacquireSun();
    }

    rechargeBattery();
    drainBatteryIfScienceOn();
    recalculateTemperatures();
    drawCommandPrompt();
    countDownGyro();

    // At Processing's default 60 frames per second this saves about once a second.
    if (frameCount % 60 == 0) {
      saveState();
    }
  }

  /**
   * Drains 0.0015 per frame only in shadow with sensors on; the check precedes the subtraction, so
   * the level can dip just below 0.
   */
  public void drainBatteryIfScienceOn() {
    if(alignmentWithSun < solarPanelCutout && scienceSensorsOn && batteryLevel > 0) {
      batteryLevel -= 0.0015f;
    }
  }

  /**
   * Turning the gyroscope on while idle arms a 500-frame countdown; at 0 it is switched off, and
   * the counter then settles at -1. Turning it off early does not reset a running countdown.
   */
  public void countDownGyro() {
    if (gyroscopeOn && gyroCountdown < 0) {
      gyroCountdown = 500;
    }
    if (gyroCountdown == 0) {
      gyroscopeOn = false;
    }
    if (gyroCountdown > -1) {
      gyroCountdown --;
    }
  }

  /**
   * Gives up at once if the thrusters cannot fire. With the gyroscope on, it steps the angles back
   * toward 0; otherwise it starts a slow roll and hands steering to the pointAway branch of
   * updateAngles.
   */
  public void tryToReacquireSun() {
    if(canThrustersFire()) {
      if (gyroscopeOn) {
        reacquireSunSomeMore();
      } else {
        // Roll the satellite
        spinSpeed = 0.005f;
        pointAway = true;
      }
    } else {
      reacquiringSun = false;
    }
  }

  public void updateAngles() {
    orbitAngle += 0.01f;
    if (spinSpeed != 0) {
      spinAngle += spinSpeed;
    }

    if(canThrustersFire())
    {
      if (pointAway) {
        // The 0.1-wide stop window is wider than the 0.01 step, so orientAngle cannot jump over
        // it. Setting both temperatures to 0.2 (-16°C) then stops the thrusters until the heaters
        // warm them.
        if (orientAngle < 1.45f) {
          orientAngle += 0.01f;
        } else if (orientAngle > 1.55f) {
          orientAngle -= 0.01f;
        } else {
          pointAway = false;
          reacquiringSun = false;
          fuelTankTemp = 0.2f;
          fuelPipeTemp = 0.2f;
        }
      }
      if (yawRemaining > 0) {
        orientAngle += radians(maneuveringSpeed);
        yawRemaining -= maneuveringSpeed;
      }
      if (yawRemaining < 0) {
        orientAngle -= radians(maneuveringSpeed);
        yawRemaining += maneuveringSpeed;
      }
      // Pitch acts on spinAngle, the rotation about X.
      if (pitchRemaining > 0) {
        spinAngle += radians(maneuveringSpeed);
        pitchRemaining -= maneuveringSpeed;
      }
      if (pitchRemaining < 0) {
        spinAngle -= radians(maneuveringSpeed);
        pitchRemaining += maneuveringSpeed;
      }
    }
  }

  /**
   * One add or subtract per angle assumes no angle moves by more than TWO_PI per frame; for
   * example -0.1 becomes about 6.183.
   */
  public void wrapAroundRotationAngles() {
    if (orbitAngle > TWO_PI) {
      orbitAngle -= TWO_PI;
    }

    if (spinAngle > TWO_PI) {
      spinAngle -= TWO_PI;
    }

    if (orientAngle > TWO_PI) {
      orientAngle -= TWO_PI;
    }

    if (orbitAngle < 0) {
      orbitAngle = TWO_PI + orbitAngle;
    }

    if (spinAngle < 0) {
      spinAngle = TWO_PI + spinAngle;
    }

    if (orientAngle < 0) {
      orientAngle = TWO_PI + orientAngle;
    }
  }

  /**
   * Passive drift of 0.00004 per frame toward 0 in shade (<0.5) and toward 1 in sun (>0.5);
   * exactly 0.5 leaves both unchanged. Each heater adds 0.001 per frame at 0.001 battery. Bounds
   * are checked before adding, so values can slightly overshoot 0 or 1.
   */
  public void recalculateTemperatures() {
    if (alignmentWithSun < 0.5f) {
      if (fuelTankTemp > 0) {
        fuelTankTemp -= 0.00004f;
      }
      if (fuelPipeTemp > 0) {
        fuelPipeTemp -= 0.00004f;
      }
    }

    if (alignmentWithSun > 0.5f) {
      if (fuelTankTemp < 1) {
        fuelTankTemp += 0.00004f;
      }
      if (fuelPipeTemp < 1) {
        fuelPipeTemp += 0.00004f;
      }
    }

    if (tankHeaterOn && batteryLevel > 0) {
      batteryLevel -= 0.001f;
      if (fuelTankTemp < 1) {
        fuelTankTemp += 0.001f;
      }
    }

    if (pipeHeaterOn && batteryLevel > 0) {
      batteryLevel -= 0.001f;
      if (fuelPipeTemp < 1) {
        fuelPipeTemp += 0.001f;
      }
    }
  }

  /**
   * Maps 0 to -21°C and 1 to 4°C; the 2°C thruster limit corresponds to 0.92.
   */
  public float proportionToDegreesC(float proportion) {
    return (proportion * 25.0f) - 21.0f;
  }

  /**
   * pow(x, 0.001) is near 1 for any positive x (0.25 gives about 0.9986) and 0 at x = 0, so
   * charging is roughly 1/3000 per frame in any light and stops only at zero alignment.
   */
  public void rechargeBattery() {
    if (batteryLevel < 1) {
      batteryLevel += pow(alignmentWithSun, 0.001f) / 3000;
    }
  }

  /**
   * Sign layout chosen so rotationAboutZ(a) maps (0,1,0) to (sin a, cos a, 0), the same convention
   * used for satelliteToSun.
   */
  public Matrix rotationAboutX(float angle) {
    return new Matrix(new double[][] { {1, 0,            0},
                                       {0, cos(angle),  sin(angle)},
                                       {0, -sin(angle), cos(angle)}});
  }

  public Matrix rotationAboutZ(float angle) {
      return new Matrix(new double[][] {{cos(angle),  sin(angle), 0.0},
                                         {-sin(angle), cos(angle), 0.0},
                                         {0,           0,          1.0}});
  }

  // Using some vector algebra and matrix algebra to work out the angle between
  // the sun and an outward pointing satellite normal
  public void calculateAlignmentWithSun() {
    // Finding the vector from the satellite to the sun.
    // This is the opposite direction to the orbital angle.
    // The centre of the sun is at map position (0, 0, 0)
    PVector satelliteToSun = new PVector(sin(orbitAngle), cos(orbitAngle), 0);
    satelliteToSun = satelliteToSun.normalize();

    // Calculating the satellite normal.
    // This is a vector passing out radially from the solar panel.
    // Alignment with the sun without satellite rotation means that the orientAngle
    // must be zero.
    Matrix normal = new Matrix(new double[][] { {0},
                                                {1},
                                                {0}});
    // Spin must be applied about X before the Z rotations. The two Z rotations commute, so their
    // order does not matter. With spinAngle = orientAngle = 0 the normal becomes (sin orbitAngle,
    // cos orbitAngle, 0), which matches satelliteToSun and gives alignment 1.
    normal = rotationAboutX(spinAngle) .times(normal);
    normal = rotationAboutZ(orbitAngle).times(normal);
    normal = rotationAboutZ(orientAngle).times(normal);
    // Copies Jama's 3x1 column into a PVector so the dot product can use it.
    PVector normalAsVector = new PVector((float)normal.get(0, 0), (float)normal.get(1, 0), (float)normal.get(2, 0));
    normalAsVector = normalAsVector.normalize();

    // The normal vector is then used in a vector dot-product to find the angular
    // alignment with the vector pointing towards the sun. This stores a value between
    // 1 and -1;
    alignmentWithSun = normalAsVector.dot(satelliteToSun);
    // A panel facing away counts as no alignment, keeping the value in 0..1 for the gauges and
    // power logic.
    if (alignmentWithSun < 0) {
      alignmentWithSun = 0;
    }
  }

  /**
   * Moves each angle 0.0075 per call toward 0 the short way: at or above PI it rises through
   * TWO_PI and wraps to a small value, below PI it falls. The 0.0075 step is smaller than the
   * ±0.01 snap window, so an angle always lands in it. For example 6.28 goes to 6.2875, wraps to
   * about 0.0043, then snaps to 0. Reacquiring ends only when both angles are exactly 0.
   */
  public void reacquireSunSomeMore() {
    if (spinSpeed != 0) {
      spinSpeed = 0;
    }
    wrapAroundRotationAngles();
    if (isVerySmall(spinAngle)) {
      spinAngle = 0;
    } else {
      if (spinAngle >= PI) {
        spinAngle += 0.0075f;
      } else if (spinAngle < PI) {
        spinAngle -= 0.0075f;
      }
    }
    if (isVerySmall(orientAngle)) {
      orientAngle = 0;
    } else {
      if (orientAngle >= PI) {
        orientAngle += 0.0075f;
      } else if (orientAngle < PI) {
        orientAngle -= 0.0075f;
      }
    }
    wrapAroundRotationAngles();
    if (spinAngle == 0 && orientAngle == 0) {
      reacquiringSun = false;
    }
  }

  public boolean isVerySmall(float value) {
    if (value < 0.01f && value > -0.01f) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Moves the text field's cursor and deletes on backspace. Keycode 82 is R, so Ctrl/Cmd+Shift+R
   * resets all state.
   */
  public void keyPressed() {
    String currentValue = commandField.getValue();
    int pos = commandField.getCursorPosition();

    if (keyCode == LEFT && pos > 0) {
      commandField.setCursorPosition(pos - 1);
    }
    if (keyCode == RIGHT && pos < currentValue.length()) {
      commandField.setCursorPosition(pos + 1);
    }
    if (keyCode == BACKSPACE && pos > 0) {
      commandField.setValue(currentValue.substring(0, pos - 1) + currentValue.substring(pos));
      commandField.setCursorPosition(pos - 1);
    }

    if(keyCode == SHIFT) {
      shiftDown = true;
    }
    if(keyCode == CONTROL || keyCode == 157) { // 157 is the CMD key on Mac
      controlDown = true;
    }

    if((keyCode == 82) && controlDown && shiftDown) {
      resetEverything();
    }
  }

  public void keyReleased() {
    if(keyCode == CONTROL || keyCode == 157) { // 157 is the CMD key on Mac
      controlDown = false;
    }
    if(keyCode == SHIFT) {
      shiftDown = false;
    }
  }

  /**
   * Either message from the field or the button sends the current text and clears the field.
   */
  public void actionPerformed(GUIEvent e) {
    String message = e.getMessage();
    if (message.equals("Completed") || message.equals("Clicked")) {
      processCommand(commandField.getValue());
      commandField.setValue("");
    }
  }

  /**
   * Each line is run as a command and the file is then deleted, so each batch is processed once.
   * This works even in shadow, when the on-screen prompt is hidden.
   */
  public void processDeepSpaceMessages() {
    File deepSpaceMessages = new File(sketchPath("deepspace"));
    if (deepSpaceMessages.exists()) {
      String[] incomingMessages = loadStrings(sketchPath("deepspace"));
      for(String m: incomingMessages) {
        processCommand(m.toUpperCase());
      }
      deepSpaceMessages.delete();
    }
  }

  public void exportTemperatures() {
    float tankDegreesC = proportionToDegreesC(fuelTankTemp);
    float pipeDegreesC = proportionToDegreesC(fuelPipeTemp);
    // A full tank reads "Tank: 4.0°C".
    String[] data = {"Tank: " + tankDegreesC + "°C",
                     "Pipe: " + pipeDegreesC + "°C"};
    saveStrings("temperatures.txt", data);
  }

  public void exportBatteryLevel() {
    // The cast truncates, so 0.456 reports 45%.
    String[] data = {"Battery Level: " + ( (int)(batteryLevel * 100) ) + "%"};
    saveStrings("battery.txt", data);
  }

  public void exportFuelTankLevel() {
    String[] data = {"Fuel Level: " + ( (int)(fuelLevel * 100) ) + "%"};
    saveStrings("fuel.txt", data);
  }

  /**
   * Prefixes are tested independently against the first three characters. "YAW-30" yields -30 and
   * turns the other way for 60 frames, but "YAW -30" parses to 0 because of the space. A bare
   * "PIT" or "YAW" sets 0 and cancels a pending maneuver. State is saved after every input,
   * recognised or not.
   */
  public void processCommand(String command) {
    command = command.toUpperCase().trim();

    // Commands are three capital letters, optionally followed directly by
    // a number or a boolean (0 or 1).
    // All lines are trimmed of leading and trailing white space
    if(command.startsWith("FTL")) { exportFuelTankLevel(); }
    if(command.startsWith("TMP")) { exportTemperatures(); }
    if(command.startsWith("BAT")) { exportBatteryLevel(); }
    if(command.startsWith("RAD")) { exportRadarScan(); }
    if(command.startsWith("ESR"))                    { reacquiringSun = true; }
    if(command.startsWith("GYR") && containsBool(command)) { gyroscopeOn = parseBool(command); }
    if(command.startsWith("FTH") && containsBool(command)) { tankHeaterOn = parseBool(command); }
    if(command.startsWith("FPH") && containsBool(command)) { pipeHeaterOn = parseBool(command); }
    if(command.startsWith("PIT"))                     { pitchRemaining = parseNumber(command); }
    if(command.startsWith("YAW"))                       { yawRemaining = parseNumber(command); }
    if(command.startsWith("SCI") && containsBool(command)) { scienceSensorsOn = parseBool(command); }

   saveState();
  }

  /**
   * Only the fourth character counts, so "GYR1X" is accepted and "GYR" alone is not.
   */
  public boolean containsBool(String command) {
    if (command.length() < 4) {
      return false;
    }
    if (command.charAt(3) == '1') {
      return true;
    } else if (command.charAt(3) == '0') {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Any fourth character other than '0' means true; callers first check containsBool, so only 0 or
   * 1 reach here.
   */
  public boolean parseBool(String command) {
    if (command.charAt(3) == '0') {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Whole degrees only; "YAW1.5" fails to parse and returns 0.
   */
  public float parseNumber(String command) {
    if (command.length() < 4) {
      return 0;
    }
    try {
      return Integer.parseInt(command.substring(3));
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * In shadow the text field and button are hidden, so the on-screen panel cannot send commands.
   */
  public void drawCommandPrompt() {
    if(alignmentWithSun > solarPanelCutout) {
      controller.setVisible(true);
    } else {
      controller.setVisible(false);
    }
  }

  /**
   * The outline is always drawn; the coloured fill shows only in sunlight, green from 0.7, amber
   * from 0.3, red below.
   */
  public void drawBatteryLevelIndicator() {
    noFill();
    stroke(255);
    strokeWeight(1.5f);
    rect(22, 14, 20, 11);
    fill(255);
    rect(42, 17, 4, 5);
    if(alignmentWithSun > solarPanelCutout) {
      if(batteryLevel >= 0.7f) {
        fill(0  , 255, 0  );
      } else if (batteryLevel >= 0.3f) {
        fill(255, 180, 0 );
      } else {
        fill(255, 0  , 0  );
      }
      noStroke();
      rect(22, 14, 20 * batteryLevel, 11);
    }
  }

  public void drawScienceIndicatorPanel() {
    String[] science = { "SUMER", "VIRGO", "GOLF", "COSTEP", "ERNE", "UVCS",
                          "MDI", "LASCO", "EIT", "CDS", "SWAN", "CELIAS" };
    pushMatrix();
    textSize(14);
    textAlign(LEFT);
    translate(0, 65 + height / 2);
    colorMode(HSB, 360, 100, 100);
    for (int i = 0; i < science.length; i ++) {
      if (!scienceSensorsOn) {
        fill(50, 0, 50);
        stroke(50, 0, 50);
      } else if (alignmentWithSun < (science[i].length() / 10.f)) {
        fill(50, 0, 50);
        stroke(50, 0, 50);
      } else {
        fill((i * 28), 50, 100);
        stroke((i * 28), 50, 100);
      }
      rect(18, i * 16 - 10, 10, 10);
      text(science[i], 33, i * 16);
    }
    // Restores RGB mode so later drawing in the frame is not read as HSB.
    colorMode(RGB, 255, 255, 255);
    popMatrix();
  }

  public void drawSignalStrengthIndicator() {
    noFill();
    stroke(255);
    float triangleWidth = 20;
    float triangleHeight = 15;
    pushMatrix();
    translate(width - 40, 25);
    triangle(0, 0, triangleWidth, -triangleHeight, triangleWidth, 0);
    fill(255);
    // The fifth power makes signal fall fast, e.g. 0.8 alignment gives about 0.33 of full size.
    float strength = pow(alignmentWithSun, 5);
    triangle(0, 0, triangleWidth * strength, -triangleHeight * strength, triangleWidth * strength, 0);
    popMatrix();
  }

  public void drawTelemetryFeed() {
    if(alignmentWithSun > solarPanelCutout) {
      fill(0, 200, 0);
      textSize(10);
      textAlign(CENTER);
      String levels = "ftl:" + fuelLevel + " ftt:" + fuelTankTemp +  " bat:" + batteryLevel;
      // The third coordinate is random noise, not a modelled position.
      String coords = "xyz:" + sin(orbitAngle) + "," + cos(orbitAngle) + "," + random(-1, 1);
      float signalStrength = pow(alignmentWithSun, 5);
      // A line is added with probability alignment^5; at most one is added per frame, so removing
      // one keeps the list at 8 or fewer.
      if(random(0, 1) < signalStrength) {
        telemetryHistory.add(coords + " " + levels);
      }
      if(telemetryHistory.size() > 8) {
        telemetryHistory.remove(0);
      }
      for(int i = 0; i < telemetryHistory.size(); i ++) {
        text(telemetryHistory.get(i), width / 2, 10 * i);
      }
    }
  }

  public void drawSun() {
    image(sun, width / 2, height / 2);
  }

  public void drawOrbitPath() {
    pushMatrix();
    translate(width / 2, height / 2);
    // Same depth as the satellite so the ring passes through it.
    translate(0, 0, -500);
    stroke(80);
    noFill();
    ellipse(0, 0, orbitRadius * 2, orbitRadius * 2);
    popMatrix();
  }

  public void drawSatellite() {
    // Fully shown above 0.75 alignment, flickering between 0.25 and 0.75 with probability equal to
    // alignment, hidden below.
    if(alignmentWithSun > 0.75f || ((alignmentWithSun > 0.25f) && random(0, 1) < alignmentWithSun)) {
    pushMatrix();
    lights();
    translate(width / 2, height / 2);
    // Applies orbit, spin and orient rotations in the same order as calculateAlignmentWithSun; the
    // extra 0.3 tilt is visual only and not in the alignment.
    rotateZ(-orbitAngle);
    translate(0, orbitRadius - 10, -500);
    noStroke();

    rotateX(spinAngle + 0.3f);
    rotateZ(orientAngle);

    translate(0, -50);
    fill(255, 200, 0);
    box(50, 50, 50);

    translate(0, 30);
    fill(200);
    box(30, 100, 30);

    translate(0, 30);
    box(55, 30, 55);

    translate(0, 15);
    // The flame and the 0.001 fuel burn happen only on frames where the satellite is drawn, so
    // fuel use depends on this visibility test.
    if((reacquiringSun || pointAway || pitchRemaining != 0 || yawRemaining != 0) && canThrustersFire()) {
      fill(255, random(0, 255), 0);
      sphere(random(10, 20));
      fuelLevel -= 0.001f;
    }

    // Four panels at x = -90, -30, 30 and 90.
    translate(-90, 0);
    fill(120, 120, 255);
    for (int i = 0; i < 4; i++) {
      box(50, 5, 80);
      translate(60, 0);
    }
    popMatrix();
    }
  }

  /**
   * Both temperatures must be at least 2°C, i.e. proportion 0.92 or more.
   */
  public boolean canThrustersFire() {
    if (fuelLevel <= 0) {
      return false;
    }
    if(proportionToDegreesC(fuelTankTemp) < 2) {
      return false;
    }
    if(proportionToDegreesC(fuelPipeTemp) < 2) {
      return false;
    }
    return true;
  }

  public void drawFuelGauge() {
    noStroke();
    fill(100);
    if(alignmentWithSun > solarPanelCutout) {
      // At 600 px height the full bar is 400 px upward, so 0.9 fuel fills 360 px.
      rect(width - 40, height - 100, 20, (-height + 200) * fuelLevel);
    }
    stroke(255);
    noFill();
    rect(width - 40, height - 100, 20, -height + 200);
    fill(255);
    textSize(18);
    textAlign(CENTER);
    text("Fuel", width - 30, height - 78);
  }

  public void drawTemperatureGauges() {
    pushMatrix();
    colorMode(HSB,360,100,100);
    if(alignmentWithSun > solarPanelCutout) {
      // 240 lines with hue sliding from 240 toward red; i / 2 is integer division, so pairs share
      // a row and each gauge is 120 px tall, matching the outline.
      for (int i = 0; i < 240; i ++) {
        stroke(240 - i, 100, 100);
        if(fuelTankTemp * 240 > i) {
          line(20, height - 380 - (i / 2), 32, height - 380 - (i / 2));
        }
        if(fuelPipeTemp * 240 > i) {
          line(40, height - 380 - (i / 2), 52, height - 380 - (i / 2));
        }
      }
    }
    colorMode(RGB, 255, 255, 255);
    stroke(255);
    noFill();
    rect(20, height - 380, 12, -height + 480);
    rect(40, height - 380, 12, -height + 480);
    stroke(255);
    fill(255);
    textSize(18);
    textAlign(CENTER);
    text("Temp", 36, 90);
    rotate(-HALF_PI);
    text("Tank", -244, 30);
    text("Pipe", -244, 50);
    popMatrix();
  }

  public void exportRadarScan() {
    PImage scan = createImage(width, height, RGB);
    for(int x = 0; x < width; x++) {
      for(int y = 0; y < height; y++) {
        scan.set(x, y, color(random(0, 230)));
      }
    }
    // Scatters 2000 white pixels within 20 px of the centre.
    for(int i = 0; i < 2000; i ++) {
      float angle = random(0, TWO_PI);
      float distance = random(0, 20);
      scan.set(width / 2 + (int)(distance * sin(angle)), height / 2 + (int)(distance * cos(angle)), color(255));
    }
    // The satellite marker is a 4x4 block at half the orbit radius in the orbit's direction.
    int xpos = width / 2 + (int)(sin(orbitAngle) * (orbitRadius / 2.0f));
    int ypos = height / 2 + (int)(cos(orbitAngle) * (orbitRadius / 2.0f));
    for(int x = -2; x < 2; x++) {
      for(int y = -2; y < 2; y++) {
        scan.set(xpos + x, ypos + y, color(255));
      }
    }

    scan.save(sketchPath("radarscan.png"));
  }

  public void settings() {
    // P3D is required for the z translations, box and sphere calls.
    size(600, 600, P3D);
  }

  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "SatelliteController" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
