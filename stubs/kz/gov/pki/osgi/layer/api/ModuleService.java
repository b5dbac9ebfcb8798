package kz.gov.pki.osgi.layer.api;

/**
 * Stand-in for NCALayer's module API: NCALayer hands a module each JSON request and sends back its answer.
 */
public interface ModuleService {

    String process(String request, String context);
}
