/*
 * Turns a map of license claims into answers about which product variant runs, which features are
 * on and what usage limits apply. The constructor does all the parsing once. Feature claims become
 * a set of enum constants, "claims:" entries decide the variant, and the limit and demo entries
 * fill nullable fields. After construction every getter only reads that fixed state. All feature
 * checks go through one helper that gives the modeling-tool variant every feature and the lite
 * variant only the claimed ones.
 */
package se.pelrabex.features.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import se.pelrabex.features.Features;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class FeaturesService implements Features {
    /**
     * Features whose claim value was the String "true"; the set is consulted only when the variant
     * is LITE.
     */
    private final Set<FeaturesEnum> enabledFeatures = new HashSet<>();
    /**
     * These three limits stay null when the matching claim is absent or not a String, which the
     * limit getters read as "use the default".
     */
    private Integer repoLimit;
    private Integer modelLimit;
    private Integer symbolLimit;
    /**
     * False unless the "demo" claim is exactly the String "true".
     */
    private boolean isDemo;

    private final ProductVariant currentProductVariant;
    private final String versionName;

    public FeaturesService(Map<String, Object> claims, ProductVariant preferredProductVariant, String versionName) {
        this.versionName = versionName;
        // A claim counts only when its value is the String "true", so a Boolean true or the String
        // "TRUE" is skipped, as is any key that names no feature.
        enabledFeatures.addAll(claims.entrySet().stream()
                .filter(entry -> "true".equals(entry.getValue()))
                .map(entry -> claimToFeature(entry.getKey()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet()));

        // Variants are read from a different kind of entry than features: keys starting with
        // "claims:" whose String value lists name=value pairs.
        Set<ProductVariant> allowedVariants = ProductVariant.getVariantsFromClaims(claims);
        boolean hasModelingToolClaim = allowedVariants.contains(ProductVariant.MODELING_TOOL);
        boolean hasLiteClaim = allowedVariants.contains(ProductVariant.LITE);

        // The preferred variant wins only if the claims allow it; otherwise modeling tool beats
        // lite. For example, preferring LITE while holding only the modeling-tool claim yields
        // MODELING_TOOL.
        if (preferredProductVariant == ProductVariant.MODELING_TOOL && hasModelingToolClaim) {
            currentProductVariant = ProductVariant.MODELING_TOOL;
        } else if (preferredProductVariant == ProductVariant.LITE && hasLiteClaim) {
            currentProductVariant = ProductVariant.LITE;
        } else if (hasModelingToolClaim) {
            currentProductVariant = ProductVariant.MODELING_TOOL;
        } else if (hasLiteClaim) {
            currentProductVariant = ProductVariant.LITE;
        } else {
            // With neither variant claimed, the application shows a localized error dialog and
            // then ends the process with status -1.
            JOptionPane.showMessageDialog(null,
                    ResourceBundle.getBundle("LangBundle").getString("Features.noClaimMessage"),
                    ResourceBundle.getBundle("LangBundle").getString("Features.noClaimTitle"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
            // To the compiler System.exit is an ordinary method call, so this throw is what lets
            // the final field count as assigned on every path.
            throw new RuntimeException("User does not have either Modeling Tool or Lite claim");
        }

        // The limit values must be Strings. A non-numeric String makes Integer.parseInt throw
        // NumberFormatException, and construction fails.
        if (claims.get("repository-limit") instanceof String rawRepoLimit) {
            repoLimit = Integer.parseInt(rawRepoLimit);
        }

        if (claims.get("model-limit") instanceof String rawModelLimit) {
            modelLimit = Integer.parseInt(rawModelLimit);
        }

        if (claims.get("symbol-limit") instanceof String rawSymbolLimit) {
            symbolLimit = Integer.parseInt(rawSymbolLimit);
        }

        if (claims.get("demo") instanceof String rawDemo) {
            isDemo = "true".equals(rawDemo);
        }

    }

    @Override
    public boolean isDemoLicense() {
        return isDemo;
    }

    /**
     * An explicit claim wins even for a demo license. Otherwise a demo gets 3, and any other
     * license gets Integer.MAX_VALUE, which callers can treat as no limit.
     */
    @Override
    public int getRepositoryLimits() {
        if (repoLimit != null) return repoLimit;
        if (isDemoLicense()) return 3;
        return Integer.MAX_VALUE;
    }

    /**
     * Same precedence as the repository limit: claim first, then a demo default of 10, then
     * Integer.MAX_VALUE.
     */
    @Override
    public int getModelLimits() {
        if (modelLimit != null) return modelLimit;
        if (isDemoLicense()) return 10;
        return Integer.MAX_VALUE;
    }

    @Override
    public String getProductVariantAbout() {
        // The bundle entry is used as a format pattern, with the version name as its only
        // argument.
        return String.format(ResourceBundle.getBundle("LangBundle").getString(
                currentProductVariant == ProductVariant.MODELING_TOOL ? "Features.modelingToolVersion" : "Features.liteVersion"
        ), versionName);
    }

    @Override
    public HiDpiIcon getProductVariantLogo() {
        // Any variant other than MODELING_TOOL is treated as lite here and in the other ternaries.
        // The switch expressions below, by contrast, must list every constant.
        return currentProductVariant == ProductVariant.MODELING_TOOL ?
                getProductVariantLogo(ProductVariant.MODELING_TOOL) :
                getProductVariantLogo(ProductVariant.LITE);
    }

    /**
     * The logo is looked up on the class path through the class loader; getResource returns null
     * when the file is not found.
     */
    public static HiDpiIcon getProductVariantLogo(ProductVariant productVariant) {
        return switch (productVariant) {
            case MODELING_TOOL -> new HiDpiIcon(FeaturesService.class.getClassLoader().getResource(
                    "resources/images/modeling-tool-logo.png"
            ));
            case LITE -> new HiDpiIcon(FeaturesService.class.getClassLoader().getResource(
                    "resources/images/lite-logo.png"
            ));
        };
    }

    @Override
    public String getProductTitle() {
        return currentProductVariant == ProductVariant.MODELING_TOOL ? "2c8 Modeling Tool" : "2c8 Lite";
    }

    @Override
    public String getClientModeForProductVariant() {
        // This switch has no default branch, so adding a ProductVariant constant will not compile
        // until the new constant is mapped here.
        return switch (currentProductVariant) {
            case MODELING_TOOL -> "MODELING_TOOL";
            case LITE -> "LITE_WORKFLOW";
        };
    }

    /**
     * Claim first, then a demo default of 200, then Integer.MAX_VALUE, in the same order as the
     * other limit getters.
     */
    @Override
    public int getSymbolLimits() {
        if (symbolLimit != null) return symbolLimit;
        if (isDemoLicense()) return 200;
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isAdminToolEnabled() {
        return isFeatureEnabled(FeaturesEnum.ADMIN_TOOL);
    }

    @Override
    public boolean isBrowserEnabled() {
        return isFeatureEnabled(FeaturesEnum.BROWSER);
    }

    @Override
    public boolean isConstrainProportionsEnabled() {
        return isFeatureEnabled(FeaturesEnum.CONSTRAIN_PROPORTIONS);
    }

    @Override
    public boolean isEditColorProfilesEnabled() {
        return isFeatureEnabled(FeaturesEnum.EDIT_COLOR_PROFILES);
    }

    @Override
    public boolean isEditCustomRelationsEnabled() {
        return isFeatureEnabled(FeaturesEnum.EDIT_CUSTOM_RELATIONS);
    }

    @Override
    public boolean isEditLanguagesEnabled() {
        return isFeatureEnabled(FeaturesEnum.EDIT_LANGUAGES);
    }

    @Override
    public boolean isEditLayersEnabled() {
        return isFeatureEnabled(FeaturesEnum.EDIT_LAYERS);
    }

    @Override
    public boolean isEditListsEnabled() {
        return isFeatureEnabled(FeaturesEnum.EDIT_LISTS);
    }

    @Override
    public boolean isEditMatricesEnabled() {
        return isFeatureEnabled(FeaturesEnum.EDIT_MATRICES);
    }

    @Override
    public boolean isGridEnabled() {
        return isFeatureEnabled(FeaturesEnum.GRID);
    }

    @Override
    public boolean isHomeModelEnabled() {
        return isFeatureEnabled(FeaturesEnum.HOME_MODEL);
    }

    @Override
    public boolean isIdAndPermissionsEnabled() {
        return isFeatureEnabled(FeaturesEnum.ID_AND_PERMISSIONS);
    }

    @Override
    public boolean isMaintenanceRolesEnabled() {
        return isFeatureEnabled(FeaturesEnum.MAINTENANCE_ROLES);
    }

    @Override
    public boolean isIgnoreMaintainerRoleEnabled() {
        return isFeatureEnabled(FeaturesEnum.IGNORE_MAINTAINER_ROLE);
    }

    @Override
    public boolean isMarginsEnabled() {
        return isFeatureEnabled(FeaturesEnum.MARGINS);
    }

    @Override
    public boolean isModelTreeEnabled() {
        return isFeatureEnabled(FeaturesEnum.MODEL_TREE);
    }

    @Override
    public boolean isMultipleImportExportEnabled() {
        return isFeatureEnabled(FeaturesEnum.MULTIPLE_IMPORT_EXPORTS);
    }

    @Override
    public boolean isMultipleLocalReposEnabled() {
        return isFeatureEnabled(FeaturesEnum.MULTIPLE_LOCAL_REPOS);
    }

    @Override
    public boolean isPublishEnabled() {
        return isFeatureEnabled(FeaturesEnum.PUBLISH);
    }

    @Override
    public boolean isRemoteReposEnabled() {
        return isFeatureEnabled(FeaturesEnum.REMOTE_REPOS);
    }

    @Override
    public boolean isReuseInLocalRepoEnabled() {
        return isFeatureEnabled(FeaturesEnum.REUSE_IN_LOCAL_REPO);
    }

    @Override
    public boolean isShowLabelEnabled() {
        return isFeatureEnabled(FeaturesEnum.SHOW_LABEL);
    }

    @Override
    public boolean isTableEnabled() {
        return isFeatureEnabled(FeaturesEnum.TABLE);
    }

    @Override
    public boolean isValidateEnabled() {
        return isFeatureEnabled(FeaturesEnum.VALIDATE);
    }

    @Override
    public boolean isAcceptDraftsEnabled() {
        return isFeatureEnabled(FeaturesEnum.ACCEPT_DRAFTS);
    }

    /**
     * The modeling-tool variant turns on every feature regardless of claims; only lite is limited
     * to the claimed set.
     */
    private boolean isFeatureEnabled(FeaturesEnum feature) {
        if (currentProductVariant == ProductVariant.MODELING_TOOL) return true;
        return enabledFeatures.contains(feature);
    }

    /**
     * @return the set of enabled features
     */
    public Set<FeaturesEnum> getEnabledFeatures() {
        // Built through isFeatureEnabled rather than from the raw set, so under modeling tool this
        // holds every constant.
        return Arrays.stream(FeaturesEnum.values())
                .filter(this::isFeatureEnabled).collect(Collectors.toSet());
    }

    /**
     * @return the map of all features to their icon names
     */
    public static Map<FeaturesEnum, String> getAllFeatureNamesAndIconNames() {
        // Keys are the enum constants, so toMap never meets a duplicate key, even though icon
        // names such as table.png repeat.
        return Arrays.stream(FeaturesEnum.values()).collect(Collectors.toMap(feature -> feature,
                FeaturesEnum::getIconName));
    }

    /**
     * Matching is exact and case-sensitive, unlike variant names, which are matched ignoring case.
     */
    public static Optional<FeaturesEnum> claimToFeature(String claimName) {
        List<FeaturesEnum> matchingFeatures = Arrays.stream(FeaturesEnum.values())
                .filter(featuresEnum -> featuresEnum.getClaimName().equals(claimName))
                .toList();

        // Claim names in FeaturesEnum are distinct, so the list holds zero or one element; an
        // unknown claim gives an empty Optional.
        return matchingFeatures.size() == 1 ? Optional.ofNullable(matchingFeatures.get(0)) : Optional.empty();
    }

    public enum ProductVariant {
        MODELING_TOOL("modeling-tool"),
        LITE("lite");

        private final String claimName;

        ProductVariant(String claimName) {
            this.claimName = claimName;
        }

        public String getClaimName() {
            return claimName;
        }

        /**
         * Extracts product variant enums from a set of claims map.
         * It checks entries whose key starts with "claims:" and whose value is a csv of name=value pairs.
         *
         * @param claims full claims map.
         * @return a set of product variants enums
         */
        public static Set<ProductVariant> getVariantsFromClaims(Map<String, Object> claims) {
            // Each value is split on commas, and each part is split on "=". A part is kept only if
            // it has exactly two pieces and a value of "true" in any case. For
            // "modeling-tool=true,lite=false,x=a=b" only "modeling-tool" survives. Spaces are not
            // trimmed, so " lite=true" yields " lite", which is rejected later.
            Set<String> enabledVariants = claims.entrySet().stream()
                    .filter(pair -> Objects.nonNull(pair.getKey()) && Objects.nonNull(pair.getValue()))
                    .filter(pair -> pair.getKey().startsWith("claims:"))
                    .map(Map.Entry::getValue)
                    .filter(String.class::isInstance)
                    .map(String.class::cast)
                    .flatMap(value -> Stream.of(value.split(",")))
                    .filter(entry -> entry.contains("="))
                    .map(entry -> entry.split("="))
                    .filter(kv -> kv.length == 2)
                    .filter(kv -> "true".equalsIgnoreCase(kv[1]))
                    .map(kv -> kv[0])
                    .collect(Collectors.toSet());

            // Names are matched to variants ignoring case, so "LITE=true" selects LITE, while
            // unknown names are dropped without error.
            return enabledVariants.stream()
                    .filter(ProductVariant::isValidClaimName)
                    .map(ProductVariant::parseClaimName)
                    .collect(Collectors.toSet());
        }

        private static boolean isValidClaimName(String name) {
            return Stream.of(ProductVariant.values())
                    .anyMatch(pv -> pv.claimName.equalsIgnoreCase(name));
        }

        /**
         * Called only after isValidClaimName has accepted the name, so findAny finds a constant
         * here.
         */
        private static ProductVariant parseClaimName(String name) {
            return Stream.of(ProductVariant.values())
                    .filter(pv -> pv.claimName.equalsIgnoreCase(name))
                    .findAny().get();
        }
    }

    /**
     * Each constant pairs the claim key read from the license with an icon file name. Claim names
     * must stay unique for claimToFeature to return a feature.
     */
    public enum FeaturesEnum {
        ADMIN_TOOL("admin-tool", "wrench.png"),
        BROWSER("browser", "binocular.png"),
        CONSTRAIN_PROPORTIONS("constrain-proportions", "lock.png"),
        EDIT_COLOR_PROFILES("edit-color-profiles", "painters_palette.png"),
        EDIT_CUSTOM_RELATIONS("edit-custom-relations", "graph_connection_directed.png"),
        EDIT_LANGUAGES("edit-languages", "environment.png"),
        EDIT_LAYERS("edit-layers", "layers.png"),
        EDIT_LISTS("edit-lists", "list.png"),
        EDIT_MATRICES("edit-matrices", "table.png"),
        GRID("grid", "table.png"),
        HOME_MODEL("home-model", "home.png"),
        ID_AND_PERMISSIONS("id-and-permissions", "id_card.png"),
        MAINTENANCE_ROLES("maintenance-roles", "workflow.png"),
        IGNORE_MAINTAINER_ROLE("ignore-maintainer-role", "workflow.png"),
        MARGINS("margins", "fit_to_size.png"),
        MODEL_TREE("model-tree", "document_empty_landscape.png"),
        MULTIPLE_IMPORT_EXPORTS("multiple-import-export", "box_open.png"),
        MULTIPLE_LOCAL_REPOS("multiple-local-repos", "box_open.png"),
        PUBLISH("publish", "newspaper.png"),
        REMOTE_REPOS("remote-repos", "cubes.png"),
        REUSE_IN_LOCAL_REPO("reuse-in-local-repo", "objects.png"),
        SHOW_LABEL("show-label", "text_view.png"),
        TABLE("table", "table.png"),
        VALIDATE("validate", "clipboard_checks.png"),
        ACCEPT_DRAFTS("accept-drafts", "workflow.png"),
        ;

        private final String claimName;
        private final String iconName;

        FeaturesEnum(String claimName, String iconName) {
            this.claimName = claimName;
            this.iconName = iconName;
        }

        public String getIconName() {
            return iconName;
        }

        public String getClaimName() {
            return claimName;
        }

    }

}
