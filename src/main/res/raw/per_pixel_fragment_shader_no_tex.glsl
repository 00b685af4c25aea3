#version 100
// u_colorMode -1 lights the vertex colour; 0, 1 and 2 draw the x, y and z axes in red, green
// and blue. u_renderMode above 0.5 adds a specular highlight; u_transpMode above 0.5 makes the
// surface translucent, with the colour premultiplied by alpha for the ONE, ONE_MINUS_SRC_ALPHA
// blend.
precision mediump float;

uniform vec3 u_LightPos;
uniform float u_renderMode;
uniform float u_transpMode;
uniform float u_colorMode;

varying vec3 v_Position;
varying vec3 v_Normal;
varying vec4 v_Color;

void main()
{
    if (u_colorMode > -0.5) {
        gl_FragColor = vec4(u_colorMode < 0.5 ? 1.0 : 0.0,
                            u_colorMode > 0.5 && u_colorMode < 1.5 ? 1.0 : 0.0,
                            u_colorMode > 1.5 ? 1.0 : 0.0, 1.0);
        return;
    }
    vec3 normal = normalize(v_Normal);
    vec3 lightVector = normalize(u_LightPos - v_Position);
    // both sides of the surface are lit
    float diffuse = abs(dot(normal, lightVector));
    vec3 color = v_Color.rgb * (0.3 + 0.7 * diffuse);
    if (u_renderMode > 0.5) {
        vec3 halfVector = normalize(lightVector + normalize(-v_Position));
        color += vec3(0.4 * pow(abs(dot(normal, halfVector)), 32.0));
    }
    float alpha = u_transpMode > 0.5 ? 0.6 : 1.0;
    gl_FragColor = vec4(min(color, 1.0) * alpha, alpha);
}
