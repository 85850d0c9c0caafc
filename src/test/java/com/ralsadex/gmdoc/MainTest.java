/*
 * Drives the real JavaFX window through TestFX: the start hook builds Main's window on the stage
 * the extension supplies and keeps that stage so dialogs can be told apart from it. One test
 * checks the title and default field values, and the other serves template files from a local HTTP
 * server, points the download at it through a system property, and checks the saved files and the
 * alert titles.
 */
package com.ralsadex.gmdoc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class MainTest {
    /**
     * Kept so pressDownload can skip the main window when looking for the alert.
     */
    private Stage stage;

    // Starts the window as `mvn javafx:run` does.
    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        new Main().start(stage);
    }

    @Test
    void startShowsTheWindowWithDefaults(FxRobot robot) {
        assertEquals("GMDoc v1.2.1", stage.getTitle());
        assertEquals(System.getProperty("user.name"), robot.lookup("#authorField").queryAs(TextField.class).getText());
        assertEquals(String.valueOf(Year.now().getValue()), robot.lookup("#dateField").queryAs(TextField.class).getText());
        ChoiceBox<?> delimiter = robot.lookup("#delimiterChoiceBox").queryAs(ChoiceBox.class);
        assertEquals(List.of("\\", "@"), delimiter.getItems());
        assertEquals("\\", delimiter.getValue());
    }

    // Download saves both templates served from the folder that gmdoc.downloadUrl names, and says
    // when nothing answers there.
    @Test
    void downloadSavesBothTemplates(FxRobot robot) throws Exception {
        Path served = Path.of(System.getProperty("basedir"), "stubs", "downloads");
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // download URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is stripped so a request for /GMDoc/GMDocTemplate.html reads
            // stubs/downloads/GMDoc/GMDocTemplate.html.
            byte[] body = Files.readAllBytes(served.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("gmdoc.downloadUrl", "http://localhost:" + server.getAddress().getPort() + "/GMDoc/");
        // Deleting first keeps files left in the working directory by an earlier run from making
        // the comparison pass.
        Files.deleteIfExists(Path.of("GMDocTemplate.html"));
        Files.deleteIfExists(Path.of("GMDocTemplate.tex"));
        try {
            assertEquals("Downloading succeeded", pressDownload(robot));
            for (String name : List.of("GMDocTemplate.html", "GMDocTemplate.tex")) {
                assertArrayEquals(Files.readAllBytes(served.resolve("GMDoc/" + name)), Files.readAllBytes(Path.of(name)));
            }
        } finally {
            server.stop(0);
        }
        // The server was stopped in the finally block, so the same URL now gets no answer.
        assertEquals("Downloading failed", pressDownload(robot));
    }

    // Presses Download, closes the alert that it shows and returns the alert's title.
    private String pressDownload(FxRobot robot) {
        robot.clickOn("#downloadButton");
        // The alert is taken as the first showing window other than the main stage and is assumed
        // to be a Stage.
        Stage alert = (Stage) robot.listTargetWindows().stream()
                .filter(window -> window != stage && window.isShowing()).findFirst().orElseThrow();
        String title = alert.getTitle();
        // interact runs the close on the JavaFX application thread.
        robot.interact(alert::close);
        return title;
    }
}
