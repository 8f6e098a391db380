/*
 * Reads a preferred product variant, a version name and licence claims from the command line,
 * builds a FeaturesService from them and prints what its Features view reports: title, client
 * mode, about text, logo size, demo state, the three limits and the enabled features.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.Icon;

import se.pelrabex.features.Features;
import se.pelrabex.features.impl.FeaturesService;
import se.pelrabex.features.impl.FeaturesService.ProductVariant;

/**
 * Prints what Features answers for a licence.
 * Arguments: the preferred variant (MODELING_TOOL or LITE), the version name, then the licence
 * claims as name=value, each split at its first '='.
 */
public class FeaturesExample {

    public static void main(String[] args) {
        Map<String, Object> claims = new HashMap<>();
        // Claims start at the third argument, because the first two are the variant and the
        // version.
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Each claim argument must contain an '='; its value may hold more '=' since only the
            // first one splits.
            claims.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        FeaturesService service = new FeaturesService(claims, ProductVariant.valueOf(args[0]), args[1]);
        Features features = service;

        System.out.println("Title:       " + features.getProductTitle());
        System.out.println("Client mode: " + features.getClientModeForProductVariant());
        System.out.println("About:       " + features.getProductVariantAbout());
        Icon logo = features.getProductVariantLogo();
        System.out.println("Logo:        " + logo.getIconWidth() + "x" + logo.getIconHeight());
        System.out.println("Demo:        " + features.isDemoLicense());
        System.out.println("Limits:      repositories " + features.getRepositoryLimits()
                + ", models " + features.getModelLimits() + ", symbols " + features.getSymbolLimits());
        // A TreeSet of enum constants prints them in declaration order.
        System.out.println("Features:    " + new TreeSet<>(service.getEnabledFeatures()));
    }

}
