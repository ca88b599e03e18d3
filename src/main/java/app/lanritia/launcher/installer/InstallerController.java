/*
 * Drives the first-install window through three views: a welcome view, a terms view whose checkbox
 * enables the launch button, and a progress view while Installer runs. One controller instance is
 * set on each FXMLLoader, so every view shares this object, and its @FXML fields are set only for
 * the fx:ids that the newly loaded view contains; the null checks cover views lacking a control.
 * The installation runs off the JavaFX thread, and UI changes are posted back with
 * Platform.runLater.
 */
package app.lanritia.launcher.installer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class InstallerController {

    private Installer installer;

    private Stage stage;

    private Scene scene;

    @FXML
    private Button installButton;
    @FXML
    private Button launchButton;
    @FXML
    private CheckBox acceptCheckbox;
    @FXML
    private HBox progressPane;
    @FXML
    private ProgressBar progressBar;

    /**
     * Built in code rather than in FXML; it takes the progress bar's place when installation
     * fails.
     */
    private Label labelError;

    public InstallerController(Stage stage, Installer installer) throws IOException {

        this.installer = installer;
        this.stage = stage;
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/welcome.fxml"));
        loader.setController(this);
        Parent root = loader.load();

        this.scene = new Scene(root);

        this.labelError = new Label();
        this.labelError.setBackground(Background.fill(Color.RED));
        this.labelError.setTextFill(Color.WHITE);
        this.labelError.setPadding(new Insets(5,5,5,5));
        this.labelError.setWrapText(true);


    }

    @FXML
    public void initialize() {


    }

    public void install() throws InterruptedException {

        Platform.runLater(() -> {
            // Restores the bar and removes any earlier error label, so a repeated call starts from
            // the progress display again.
            if (progressPane != null && !progressPane.getChildren().contains(progressBar)) {
                progressPane.getChildren().remove(this.labelError);
                progressPane.getChildren().add(progressBar);
            }
        });

        // Runs on the common pool so the blocking downloads do not freeze the window; success ends
        // the process.
        CompletableFuture.runAsync(()->{
            try {
                installer.install();
                System.exit(0);
            } catch (Exception e) {

                Platform.runLater(() -> {
                    if (progressPane != null) {
                        progressPane.getChildren().remove(progressBar);
                        // The error label takes the bar's current width so the layout keeps its
                        // size.
                        this.labelError.setMinWidth(progressBar.getWidth());
                        this.labelError.setText("Something went wrong intalling Lanritia, please try again later or contact with the Lanritia support.");
                        progressPane.getChildren().add(this.labelError);
                    }
                });

                e.printStackTrace();
            }
        });
    }

    public void showAndCenter() {
        // Returns early when the stage is already showing, so a second call leaves the current
        // scene in place.
        if (stage.isShowing())
            return;
        stage.setScene(scene);
        stage.sizeToScene();
        stage.centerOnScreen();
        stage.show();
        stage.requestFocus();
    }

    @FXML
    public void next() throws IOException {

        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/terms.fxml"));
        loader.setController(this);
        Parent root = loader.load();

        this.scene.setRoot(root);

    }

    @FXML
    public void acceptTerms() throws IOException {
        if (this.acceptCheckbox != null && this.launchButton != null) {
            // The launch button is enabled only while the checkbox is ticked.
            this.launchButton.setDisable(!acceptCheckbox.isSelected());
        }
    }

    @FXML
    public void launch() throws Exception {
        // Replaces the exit-on-close handler from MainApp, so closing now asks first. Yes deletes
        // the whole app folder and exits, while No consumes the event and keeps the window open.
        this.stage.setOnCloseRequest(event -> {
            if(checkConfigLost() == ButtonType.YES) {
                installer.clean();
                System.exit(0);
            }
            event.consume();
        });

        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/progress.fxml"));
        loader.setController(this);
        Parent root = loader.load();

        this.scene.setRoot(root);

        install();
    }

    private ButtonType checkConfigLost() {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "You close the launcher now you will loss the progress.\nDo you really want to close the launcher?",ButtonType.YES,ButtonType.NO);
        alert.initOwner(stage);
        alert.showAndWait();

        return alert.getResult();
    }

}
