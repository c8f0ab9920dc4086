/*
 * Serves a gRPC call that reports this client's version. The version is the Implementation-Version
 * attribute from the manifest of mqclient.jar under app.home/lib. Any failure while reading it is
 * logged and returned to the caller through onError instead of a response.
 */
package com.zoho.mqueue;

import com.google.protobuf.Empty;
import com.zoho.conf.Configuration;
import com.zoho.mqueue.grpc.MQClientInfo;
import com.zoho.mqueue.grpc.MQClientServiceGrpc;

import io.grpc.stub.StreamObserver;

import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MQOperations extends MQClientServiceGrpc.MQClientServiceImplBase {

    private static final Logger LOGGER = Logger.getLogger(MQOperations.class.getName());

    /**
     * The path is built once at class load from app.home, so changing that setting later has no
     * effect.
     */
    private static final String MQCLIENT_JAR_PATH = Configuration.getString("app.home") + "/lib/mqclient.jar";
    private static final String VERSION_KEY = "Implementation-Version";

    @Override
    public void fetchClientInfo(Empty request, StreamObserver<MQClientInfo> responseObserver) {
        try {
            MQClientInfo.Builder response = MQClientInfo.newBuilder();
            // A jar with no manifest, or a manifest without the version attribute, leads to an
            // exception here; the catch below then reports it.
            response.setVersion(getClientVersion());

            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while fetching MQClient version.", e);
            // On failure only onError is sent; onNext and onCompleted are skipped, which keeps the
            // stream's single-terminal-event rule.
            responseObserver.onError(new Exception(e));
        }
    }

    private String getClientVersion() throws Exception {
        // try-with-resources closes the jar even when reading the manifest fails.
        try (JarFile jarFile = new JarFile(MQCLIENT_JAR_PATH)) {
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest.getMainAttributes();

            return attributes.getValue(VERSION_KEY);
        }
    }

}
