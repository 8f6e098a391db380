/*
 * Exercises FeaturesService through claim maps built by small helpers. The tests pin down how a
 * licence picks its variant, which features and limits it grants, the static feature catalogue,
 * the about text, the logo, and the refusal of a licence that names no variant. Every service is
 * built with version 4.2, which the about-text test looks for.
 */
package se.pelrabex.features.impl;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.HeadlessException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.features.Features;
import se.pelrabex.features.impl.FeaturesService.FeaturesEnum;
import se.pelrabex.features.impl.FeaturesService.ProductVariant;

class FeaturesServiceTest {

    /**
     * A product claim value granting both variants, so only the preference decides.
     */
    private static final String BOTH = "modeling-tool=true,lite=true";

    /**
     * Takes alternating claim names and values, so their count must be even; values keep whatever
     * type is passed, which lets tests show that non-String claims are ignored.
     */
    private static FeaturesService service(ProductVariant preferred, Object... claimPairs) {
        Map<String, Object> claims = new HashMap<>();
        for (int i = 0; i < claimPairs.length; i += 2) {
            claims.put((String) claimPairs[i], claimPairs[i + 1]);
        }
        return new FeaturesService(claims, preferred, "4.2");
    }

    private static String mode(ProductVariant preferred, Object... claimPairs) {
        return service(preferred, claimPairs).getClientModeForProductVariant();
    }

    /**
     * Expected rule: the preferred variant wins only when a claims: entry grants it; otherwise, or
     * with no preference, the modeling tool is chosen if granted, then lite.
     */
    @Test
    void choosesThePreferredVariantOnlyWhenClaimedElseModelingToolBeforeLite() {
        Features lite = service(ProductVariant.LITE, "claims:product", BOTH);
        assertTrue(lite.getProductTitle().endsWith(" Lite"), lite.getProductTitle());
        assertEquals("LITE_WORKFLOW", lite.getClientModeForProductVariant());
        Features tool = service(ProductVariant.LITE, "claims:product", "modeling-tool=true");
        assertTrue(tool.getProductTitle().endsWith(" Modeling Tool"), tool.getProductTitle());
        assertEquals("MODELING_TOOL", tool.getClientModeForProductVariant());

        // Any key starting with claims: is read, and matching ignores case, as LITE=TRUE shows.
        assertAll(
                () -> assertEquals("MODELING_TOOL", mode(ProductVariant.MODELING_TOOL, "claims:product", BOTH)),
                () -> assertEquals("MODELING_TOOL", mode(null, "claims:product", BOTH)),
                () -> assertEquals("LITE_WORKFLOW", mode(ProductVariant.MODELING_TOOL, "claims:p", "modeling-tool=false,lite=true")),
                () -> assertEquals("LITE_WORKFLOW", mode(ProductVariant.MODELING_TOOL, "claims:a", "LITE=TRUE", "claims:b", "other=true")),
                () -> assertEquals("LITE_WORKFLOW", mode(ProductVariant.MODELING_TOOL, "claims:p", "lite=true",
                        "product", "modeling-tool=true", "claims:q", Boolean.TRUE, "claims:r", "modeling-tool=true=x")));
    }

    /**
     * Under the modeling tool every FeaturesEnum constant is on regardless of feature claims;
     * under lite a feature is on only when its claim value is exactly the String "true".
     */
    @Test
    void enablesEveryFeatureUnderModelingToolAndOnlyExactStringTrueClaimsUnderLite() {
        FeaturesService tool = service(ProductVariant.MODELING_TOOL, "claims:p", "modeling-tool=true");
        assertEquals(EnumSet.allOf(FeaturesEnum.class), tool.getEnabledFeatures());
        assertAll(() -> assertTrue(tool.isAdminToolEnabled()), () -> assertTrue(tool.isAcceptDraftsEnabled()),
                () -> assertTrue(tool.isMultipleImportExportEnabled()), () -> assertTrue(tool.isValidateEnabled()));

        FeaturesService lite = service(ProductVariant.LITE, "claims:p", "lite=true",
                "grid", "true", "multiple-import-export", "true", "table", "TRUE", "publish", Boolean.TRUE,
                "browser", "false", "no-such-feature", "true");
        // Only grid and multiple-import-export survive; TRUE, Boolean.TRUE and false are rejected
        // and the unknown claim name is skipped.
        assertEquals(Set.of(FeaturesEnum.GRID, FeaturesEnum.MULTIPLE_IMPORT_EXPORTS), lite.getEnabledFeatures());
        assertAll(() -> assertTrue(lite.isGridEnabled()), () -> assertTrue(lite.isMultipleImportExportEnabled()),
                () -> assertFalse(lite.isTableEnabled()), () -> assertFalse(lite.isPublishEnabled()),
                () -> assertFalse(lite.isBrowserEnabled()), () -> assertFalse(lite.isAdminToolEnabled()));
    }

    /**
     * A demo needs the String "true" under demo and then defaults to 3 repositories, 10 models and
     * 200 symbols; String limit claims override these, and without them a non-demo licence gets
     * Integer.MAX_VALUE.
     */
    @Test
    void limitsComeFromStringClaimsElseFromTheDemoDefaultsElseAreUnlimited() {
        Features demo = service(ProductVariant.LITE, "claims:p", "lite=true", "demo", "true");
        assertTrue(demo.isDemoLicense());
        assertEquals(3, demo.getRepositoryLimits());
        assertEquals(10, demo.getModelLimits());
        assertEquals(200, demo.getSymbolLimits());

        Features claimed = service(ProductVariant.LITE, "claims:p", "lite=true", "demo", "true",
                "repository-limit", "5", "model-limit", "20", "symbol-limit", "300");
        assertEquals(5, claimed.getRepositoryLimits());
        assertEquals(20, claimed.getModelLimits());
        assertEquals(300, claimed.getSymbolLimits());

        // Boolean.TRUE does not make a demo, and the Integer 7 is not read as a limit, so every
        // limit stays unlimited.
        Features full = service(ProductVariant.LITE, "claims:p", "lite=true", "demo", Boolean.TRUE, "model-limit", 7);
        assertFalse(full.isDemoLicense());
        assertEquals(Integer.MAX_VALUE, full.getRepositoryLimits());
        assertEquals(Integer.MAX_VALUE, full.getModelLimits());
        assertEquals(Integer.MAX_VALUE, full.getSymbolLimits());

        // Limit strings are parsed when the service is built, so a non-numeric one fails the
        // constructor.
        assertThrows(NumberFormatException.class,
                () -> service(ProductVariant.LITE, "claims:p", "lite=true", "symbol-limit", "many"));
    }

    @Test
    void catalogueMapsEveryFeatureToItsIconAndFindsFeaturesByClaimName() {
        // One icon name per enum constant; claimToFeature gives an empty Optional for an unknown
        // claim name.
        Map<FeaturesEnum, String> icons = FeaturesService.getAllFeatureNamesAndIconNames();
        assertEquals(FeaturesEnum.values().length, icons.size());
        assertEquals("wrench.png", icons.get(FeaturesEnum.ADMIN_TOOL));
        assertEquals("table.png", icons.get(FeaturesEnum.GRID));
        assertEquals(Optional.of(FeaturesEnum.REUSE_IN_LOCAL_REPO), FeaturesService.claimToFeature("reuse-in-local-repo"));
        assertEquals(Optional.empty(), FeaturesService.claimToFeature("no-such-feature"));
    }

    @Test
    void aboutTextHoldsTheVersionAndDiffersByVariant() {
        String tool = service(ProductVariant.MODELING_TOOL, "claims:p", BOTH).getProductVariantAbout();
        String lite = service(ProductVariant.LITE, "claims:p", BOTH).getProductVariantAbout();
        assertTrue(tool.contains("4.2"), tool);
        assertTrue(lite.contains("4.2"), lite);
        assertNotEquals(tool, lite);
    }

    @Test
    void refusesALicenceThatClaimsNoVariant() {
        // A licence granting neither variant is rejected by the constructor, even when feature
        // claims are present.
        assertThrows(HeadlessException.class,
                () -> service(ProductVariant.LITE, "claims:p", "lite=false,modeling-tool=no", "grid", "true"));
    }

    @Test
    void logoIsTheCurrentVariantsLoadedImage() {
        // Expected sizes are 64 by 64 for the modeling tool and 48 by 48 for lite; the static
        // overload picks a logo by variant without a service.
        var tool = service(ProductVariant.MODELING_TOOL, "claims:p", BOTH).getProductVariantLogo();
        var lite = service(ProductVariant.LITE, "claims:p", BOTH).getProductVariantLogo();
        assertEquals(64, tool.getIconWidth());
        assertEquals(64, tool.getIconHeight());
        assertEquals(48, lite.getIconWidth());
        assertEquals(48, lite.getIconHeight());
        assertEquals(48, FeaturesService.getProductVariantLogo(ProductVariant.LITE).getIconWidth());
    }

}
