/*
 * Drives a daemon process by hand from standard input. It first initialises the process once with
 * a context that has no controller and no arguments. It then reads lines, mapping start, stop and
 * destroy to the matching lifecycle call, until it reads the line exit. Each handler prints any
 * exception and the loop goes on, so a failed step leaves the process in whatever state it
 * reached.
 */
package cyvovan.dhis2connector.test;

import java.util.Scanner;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.apache.commons.daemon.DaemonInitException;

import cyvovan.dhis2connector.servicecontroller.DaemonProcess;

public class ServiceTest {

    /**
     * Shared by all three handlers and assigned in initContext before the read loop, so every
     * command acts on that one instance.
     */
    static DaemonProcess process;
    private static Scanner input;

    public static void main(String[] args) {
        initContext();
        input = new Scanner(System.in);
        // Reading blocks; if input ends before an exit line, nextLine throws and main stops.
        String command = input.nextLine();
        while(!command.equals("exit")) {
            switch (command) {
                case "start":startProcess();
                    break;
                case "stop":stopProcess();
                    break;
                // Any other command matches no case and is ignored.
                case "destroy" : destroyProcess();
            }
            command = input.nextLine();
        }
    }

    private static void startProcess() {
        try {
            process.start();
            System.out.println("System started");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopProcess() {
        try {
            process.stop();
            System.out.println("System stopped");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void destroyProcess() {
        try {
            process.destroy();
            System.out.println("System destroyed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initContext(){
        // Minimal context without controller or arguments
        DaemonContext context = new DaemonContext() {
            @Override
            public DaemonController getController() {
                return null;
            }

            @Override
            public String[] getArguments() {
                return null;
            }
        };

        process = new DaemonProcess();

        try {
            process.init(context);
            System.out.println("SERVICE TEST: Init Done");
        } catch (DaemonInitException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
