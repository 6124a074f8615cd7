/*
 * Stand-in for the EMR web service and the EC2 instance metadata service, for runs and tests on
 * this machine only (loopback). It holds one job flow in memory, seeded from a JSON file shaped
 * like one entry of DescribeJobFlows' JobFlows, and changes it as AddInstanceGroups and
 * ModifyInstanceGroups ask; no instances are started. Run alone with: PORT SEED-FILE.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class EmrStandIn implements HttpHandler {
  private static ObjectMapper mapper = new ObjectMapper();
  /** The job flow as DescribeJobFlows returns it; lock the stand-in to read or change it. */
  public final ObjectNode jobFlow;
  private HttpServer server;
  private int addedGroups = 0;

  public EmrStandIn(int port, File seed) throws IOException {
    jobFlow = (ObjectNode) mapper.readTree(seed);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    new EmrStandIn(Integer.parseInt(args[0]), new File(args[1]));
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String body;
    try {
      if (exchange.getRequestMethod().equals("GET")) {
        if (!exchange.getRequestURI().getPath().equals("/latest/meta-data/placement/availability-zone")) {
          throw new IllegalArgumentException("No such metadata " + exchange.getRequestURI());
        }
        body = jobFlow.path("Instances").path("Placement").path("AvailabilityZone").asText();
      } else {
        // Requests are answered without checking any signature, unlike EMR, which refuses unsigned
        // calls.
        body = act(exchange.getRequestHeaders().getFirst("X-Amz-Target"),
            mapper.readTree(exchange.getRequestBody())).toString();
      }
    } catch (IllegalArgumentException e) {
      status = 400;
      body = mapper.createObjectNode().put("__type", "InvalidRequestException")
          .put("message", e.getMessage()).toString();
    }
    byte[] bytes = body.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private ObjectNode act(String target, JsonNode request) {
    ObjectNode result = mapper.createObjectNode();
    ArrayNode groups = (ArrayNode) jobFlow.path("Instances").path("InstanceGroups");
    if ("ElasticMapReduce.AddInstanceGroups".equals(target)) {
      checkJobFlow(request.path("JobFlowId").asText());
      ArrayNode ids = result.put("JobFlowId", jobFlow.path("JobFlowId").asText())
          .putArray("InstanceGroupIds");
      for (JsonNode config : request.path("InstanceGroups")) {
        String id = "ig-ADDED" + (++addedGroups);
        int count = config.path("InstanceCount").asInt();
        // Added groups start in RUNNING with every requested instance already counted as running,
        // unlike EMR, which first reports a new group as provisioning while its instances launch.
        groups.addObject().put("InstanceGroupId", id)
            .put("InstanceRole", config.path("InstanceRole").asText())
            .put("InstanceType", config.path("InstanceType").asText())
            .put("Market", config.path("Market").asText())
            .put("InstanceRequestCount", count).put("InstanceRunningCount", count)
            .put("State", "RUNNING");
        ids.add(id);
      }
    } else if ("ElasticMapReduce.ModifyInstanceGroups".equals(target)) {
      for (JsonNode config : request.path("InstanceGroups")) {
        int count = config.path("InstanceCount").asInt();
        // The resize shows at once in both counts and leaves State unchanged, whereas EMR raises
        // only the requested count and reports RESIZING until the instances join.
        group(config.path("InstanceGroupId").asText()).put("InstanceRequestCount", count)
            .put("InstanceRunningCount", count);
      }
    } else if ("ElasticMapReduce.DescribeJobFlows".equals(target)) {
      for (JsonNode id : request.path("JobFlowIds")) {
        checkJobFlow(id.asText());
      }
      result.putArray("JobFlows").add(jobFlow);
    } else {
      throw new IllegalArgumentException("Unsupported action " + target);
    }
    return result;
  }

  private void checkJobFlow(String jobFlowId) {
    if (!jobFlow.path("JobFlowId").asText().equals(jobFlowId)) {
      throw new IllegalArgumentException("No such job flow " + jobFlowId);
    }
  }

  /** The group with this id; an unknown id is refused as the service refuses it. */
  public synchronized ObjectNode group(String instanceGroupId) {
    for (JsonNode group : jobFlow.path("Instances").path("InstanceGroups")) {
      if (group.path("InstanceGroupId").asText().equals(instanceGroupId)) {
        return (ObjectNode) group;
      }
    }
    throw new IllegalArgumentException("No such instance group " + instanceGroupId);
  }
}
