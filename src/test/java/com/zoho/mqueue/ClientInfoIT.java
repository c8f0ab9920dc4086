/*
 * Copies the packaged jar, whose path comes from the mqclient.jar property, into lib of a
 * temporary app home and sets app.home to that home. It then serves MQOperations over an
 * in-process gRPC channel. The test checks three things: fetchClientInfo answers the
 * mqclient.version property, the jar is not held open afterwards, and the call fails once the jar
 * is deleted.
 */
package com.zoho.mqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.Empty;
import com.zoho.mqueue.grpc.MQClientServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Runs after packaging: the service answers the version in the built mqclient.jar's manifest.
 */
class ClientInfoIT {

	@Test
	void serviceAnswersTheVersionOfTheInstalledJar() throws Exception {
		Path appHome = Files.createTempDirectory("app-home");
		Path jar = Files.createDirectories(appHome.resolve("lib")).resolve("mqclient.jar");
		Files.copy(Path.of(System.getProperty("mqclient.jar")), jar);
		System.setProperty("app.home", appHome.toString());

		// Server and channel meet by the shared name "client-info"; directExecutor runs each call
		// on the calling thread, so its work is done when the stub returns.
		Server server = InProcessServerBuilder.forName("client-info").directExecutor().addService(new MQOperations()).build().start();
		ManagedChannel channel = InProcessChannelBuilder.forName("client-info").directExecutor().build();
		try {
			MQClientServiceGrpc.MQClientServiceBlockingStub stub = MQClientServiceGrpc.newBlockingStub(channel);
			assertEquals(System.getProperty("mqclient.version"), stub.fetchClientInfo(Empty.getDefaultInstance()).getVersion());
			// Linux lists open files as links under /proc/self/fd, and toRealPath resolves any
			// symbolic links in the temp path so the comparison matches them.
			assertFalse(isOpen(jar.toRealPath()), "the jar stays open after the answer");

			Files.delete(jar);
			StatusRuntimeException failed = assertThrows(StatusRuntimeException.class, () -> stub.fetchClientInfo(Empty.getDefaultInstance()));
			// gRPC reports an exception that escapes a service method as UNKNOWN.
			assertEquals(Status.Code.UNKNOWN, failed.getStatus().getCode());
		} finally {
			channel.shutdownNow();
			server.shutdownNow();
		}
	}

	private static boolean isOpen(Path file) throws IOException {
		// Linux-only: each entry is a symbolic link from one of this process's descriptors to its
		// target.
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path descriptor : descriptors) {
				try {
					if (Files.readSymbolicLink(descriptor).equals(file)) {
						return true;
					}
				} catch (IOException closed) {
					// The descriptor was closed while the folder was read.
				}
			}
		}
		return false;
	}
}
