/*
 * Runs a JavaFX window that collects a project path, a template path, optional script and object
 * filters, a title, an author, a year and a delimiter, then passes them to a GMDoc instance's
 * document method once the user picks an output file in the save dialog. The controls come from
 * the gmdoc.fxml layout that start loads, and initialize fills in defaults and wires the four
 * buttons. A separate button fetches two template files over HTTP into the working directory
 * through downloadFile. Because start redirects standard output to log.txt, the progress lines
 * from downloadFile end up in that file.
 */
package com.ralsadex.gmdoc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class Main extends Application {
    /**
     * Shown as the window title and written as the first line of the log.
     */
    private final String gmDocName = "GMDoc v1.2.1";
    /**
     * Owner window for the file dialogs opened by the button handlers; assigned in start.
     */
    private Stage stage;
    // FXML specific.
    public CheckBox scriptsCheckBox;
    public CheckBox objectsCheckBox;
    public TextField templateField;
    public TextField projectField;
    public TextField scriptsField;
    public TextField objectsField;
    public TextField titleField;
    public TextField authorField;
    public TextField dateField;
    public Button openProjectButton;
    public Button saveButton;
    public Button openTemplateButton;
    public Button downloadButton;
    /**
     * Raw type: its items are the two delimiter strings set in initialize, and the save handler
     * reads its value back with toString.
     */
    public ChoiceBox delimiterChoiceBox;
    // Sets up default values and button handlers.
    @FXML
    public void initialize() {
        // Variables.
        final FileChooser fileChooser = new FileChooser();
        // A single GMDoc instance is shared by every save.
        final GMDoc gmDoc = new GMDoc();
        // Set default values.
        authorField.setText(System.getProperty("user.name"));
        // The pattern "yyyy" gives the four-digit current year, which becomes an editable default
        // in the date field.
        DateFormat dateFormat = new SimpleDateFormat("yyyy");
        Date date = new Date();
        dateField.setText(dateFormat.format(date));
        // The Java literal "\\" is one backslash character. Preselecting it means getValue already
        // holds a value before the first save.
        delimiterChoiceBox.setItems(FXCollections.observableArrayList("\\", "@"));
        delimiterChoiceBox.setValue("\\");
        // Open project button - puts the chosen file's path into the project field.
        openProjectButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                // showOpenDialog returns null when the dialog is cancelled, and the field is then
                // left unchanged.
                final File file = fileChooser.showOpenDialog(stage);
                if (file != null) {
                    projectField.setText(file.getAbsolutePath());
                }
            }
        });
        // Open template button - puts the chosen file's path into the template field.
        openTemplateButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                final File file = fileChooser.showOpenDialog(stage);
                if (file != null) {
                    templateField.setText(file.getAbsolutePath());
                }
            }
        });
        // Download button.
        downloadButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                final Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setHeaderText(null);
                // The templates' folder on the server; the gmdoc.downloadUrl system property replaces it.
                final String downloadUrl = System.getProperty("gmdoc.downloadUrl", "https://downloads.example/GMDoc/");
                // Because && short-circuits, the TeX template is not requested if the HTML
                // download fails. Either failure shows the warning, and both files are saved under
                // fixed names in the working directory.
                if (
                    downloadFile(downloadUrl + "GMDocTemplate.html", "GMDocTemplate.html") &&
                    downloadFile(downloadUrl + "GMDocTemplate.tex", "GMDocTemplate.tex")
                ) {
                    alert.setTitle("Downloading succeeded");
                    alert.setContentText("The template files have been successfully downloaded.");
                } else {
                    alert.setAlertType(Alert.AlertType.WARNING);
                    alert.setTitle("Downloading failed");
                    alert.setContentText("Could not download the template files. Please try it later. If the problem persists, contact me at gmdoc@mail.example.");
                }
                // showAndWait blocks this handler until the user dismisses the alert.
                alert.showAndWait();
            }
        });
        // Save button - reads the output file from the save dialog and generates the documentation.
        saveButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                final File file = fileChooser.showSaveDialog(stage);
                if (file != null) {
                    String scriptsFilter = scriptsField.getText();
                    String objectsFilter = objectsField.getText();
                    // An unchecked category sends an empty filter string in place of the field
                    // text, and the field itself keeps what the user typed.
                    if (!scriptsCheckBox.isSelected()) {
                        scriptsFilter = "";
                    }
                    if (!objectsCheckBox.isSelected()) {
                        objectsFilter = "";
                    }
                    final Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setHeaderText(null);
                    // The nine strings are passed in this fixed order, and the boolean result
                    // selects the alert: true shows the information alert, false switches it to an
                    // error.
                    if (
                            gmDoc.document(
                                    projectField.getText(), scriptsFilter, objectsFilter,
                                    templateField.getText(), file.getAbsolutePath(),
                                    titleField.getText(), authorField.getText(), dateField.getText(),
                                    delimiterChoiceBox.getValue().toString()
                            )
                    ) {
                        alert.setTitle("Success");
                        alert.setContentText("The documentation has been successfully saved.");
                    } else {
                        alert.setAlertType(Alert.AlertType.ERROR);
                        alert.setTitle("Error");
                        alert.setContentText("An error occured while generating the documentation.");
                    }
                    alert.showAndWait();
                }
            }
        });
    }
    // Entry point of the application.
    public void start(final Stage primaryStage) throws Exception {
        // Load UI from XML.
        stage = primaryStage;
        // The layout is resolved relative to this class's package on the classpath.
        final Parent root = FXMLLoader.load(getClass().getResource("gmdoc.fxml"));
        primaryStage.setTitle(gmDocName);
        primaryStage.setScene(new Scene(root));
        primaryStage.show();
        primaryStage.setResizable(false);
        // Initialize log file.
        System.setOut(new PrintStream(new BufferedOutputStream(new FileOutputStream("log.txt")), true));
        System.out.println(gmDocName);
        System.out.println("(c) 2016 Sam Example.");
    }
    // Downloads the given file from the URL to the savePath.
    private boolean downloadFile(String url, String savePath) {
        // No newline is printed here, so the outcome text written below completes the same log
        // line.
        System.out.print("\"" + url + "\" ... ");
        // Both streams are closed, in reverse order, also when the download or the file fails.
        // A relative savePath is resolved against the working directory, and an existing file
        // there is overwritten.
        try (ReadableByteChannel rbc = Channels.newChannel(new URL(url).openStream());
             FileOutputStream fos = new FileOutputStream(savePath)) {
            // A count of Long.MAX_VALUE means the end of the remote stream, not a fixed size,
            // limits the copy, and writing starts at position 0.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        } catch (Exception e) {
            // Any exception, whether a malformed URL, a connection error or a write error, ends
            // the log line and is reported as false.
            System.out.println("an error occured while downloading the file.");
            return false;
        }
        System.out.println("done.");
        return true;
    }
    // Main function needed to run JavaFX project.
    public static void main(String[] args) {
        // launch creates the Application instance and calls start on the JavaFX application
        // thread.
        launch(args);
    }
}
